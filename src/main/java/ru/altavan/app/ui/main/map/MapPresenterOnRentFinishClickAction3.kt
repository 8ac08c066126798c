/*
 * Action with an empty run body, so executing it changes nothing.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterOnRentFinishClickAction3

: Action {
    override fun run() {
    }
}
