/*
 * Sets up the yes/no alert that confirms a booking. Yes calls the presenter's confirm handler. No,
 * or cancelling with back or an outside touch, re-enables the secondary action button.
 */
package ru.altavan.app.ui.main.map

import android.content.DialogInterface
import android.widget.Button
import org.jetbrains.anko.AlertBuilder
import ru.altavan.app.R

class BookingConfirmationAlert(private val activity: MapActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(builder: AlertBuilder<out DialogInterface>) {
		builder.positiveButton(android.R.string.yes) {
			// Only the two decline paths re-enable the button; this one does not.
			activity.presenter.onBookingConfirmed()
		}
		builder.negativeButton(android.R.string.no) {
			activity.bottomSheetSelectedVehicleView.findViewById<Button>(R.id.secondaryActionButton)!!.isEnabled = true
		}
		builder.onCancelled {
			activity.bottomSheetSelectedVehicleView.findViewById<Button>(R.id.secondaryActionButton)!!.isEnabled = true
		}
	}
}
