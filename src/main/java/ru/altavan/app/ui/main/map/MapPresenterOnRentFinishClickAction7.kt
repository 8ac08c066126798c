/*
 * Action whose run does nothing, so completion leads to no further step.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterOnRentFinishClickAction7

: Action {
    override fun run() {
    }
}
