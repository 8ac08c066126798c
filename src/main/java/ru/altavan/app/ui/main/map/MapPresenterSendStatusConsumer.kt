/*
 * Consumer of a Disposable with an empty body, so the Disposable is neither kept nor disposed.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

object MapPresenterSendStatusConsumer

: Consumer<Disposable> {
    override fun accept(disposable: Disposable) {
    }
}
