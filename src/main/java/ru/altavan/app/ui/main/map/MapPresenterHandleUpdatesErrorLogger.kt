/*
 * Error Consumer that only prints the stack trace of each Throwable.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

object MapPresenterHandleUpdatesErrorLogger

: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
    }
}
