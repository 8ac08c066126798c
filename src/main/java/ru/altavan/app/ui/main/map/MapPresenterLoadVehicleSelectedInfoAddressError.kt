/*
 * Turns any Throwable into the localized get_address_error_text string, so every error yields the
 * same message.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function
import ru.altavan.app.App
import ru.altavan.app.R

object MapPresenterLoadVehicleSelectedInfoAddressError

: Function<Throwable, String> {
    override fun apply(it: Throwable) = App.context.getString(R.string.get_address_error_text)
}
