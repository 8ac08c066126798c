/*
 * Wraps a Kotlin callback as an RxJava Action, so each run invokes it once.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

class MapPresenterBookingCancelConfirmedAction1

(
    private val onComplete: () -> Unit
) : Action {

    override fun run() {
        onComplete()
    }

}
