/*
 * Error Consumer that prints each received Throwable's stack trace and nothing more.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

object MapPresenterLoadDirectionsErrorLogger

: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
    }
}
