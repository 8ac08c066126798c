/*
 * Swallows push-token registration errors, so the stored flag stays set for a later retry.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Consumer

internal object MapPresenterSubscribeToMessagesIgnoreError: Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
