/*
 * Wraps a no-argument Kotlin callback as an RxJava Action, and run simply calls it.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Action

class MapPresenterBookingCancelConfirmedAction3

(
    private val onComplete: () -> Unit
) : Action {

    override fun run() {
        onComplete()
    }

}
