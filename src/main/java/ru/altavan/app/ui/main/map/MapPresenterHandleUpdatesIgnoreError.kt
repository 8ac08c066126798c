/*
 * Error Consumer with an empty body, so every error it receives is dropped.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

object MapPresenterHandleUpdatesIgnoreError

: Consumer<Throwable> {
    override fun accept(error: Throwable) {
    }
}
