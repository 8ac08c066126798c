/*
 * Error Consumer that prints the stack trace of each Throwable it receives.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

object MapPresenterLoadVehicleSelectedInfoErrorLogger

: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
    }
}
