/*
 * Action with an empty run body, so executing it does nothing.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

object MapPresenterOnWaitOrderClickAction

: Action {
    override fun run() {
    }
}
