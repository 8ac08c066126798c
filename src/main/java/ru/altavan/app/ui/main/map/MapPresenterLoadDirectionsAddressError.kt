/*
 * Maps any Throwable to the localized get_address_error_text string, ignoring the error itself, so
 * every failure gives the same text.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function
import ru.altavan.app.App
import ru.altavan.app.R

object MapPresenterLoadDirectionsAddressError

: Function<Throwable, String> {
    override fun apply(it: Throwable) =
        App.context.getString(R.string.get_address_error_text)
}
