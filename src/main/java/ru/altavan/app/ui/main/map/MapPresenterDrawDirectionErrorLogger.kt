/*
 * Error Consumer that prints each received Throwable's stack trace and does nothing else.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

object MapPresenterDrawDirectionErrorLogger

: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
    }
}
