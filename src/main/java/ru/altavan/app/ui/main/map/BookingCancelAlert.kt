/*
 * Sets up a yes/no alert for cancelling the booking of the vehicle at vehicleIndex. Yes hands that
 * index to the presenter's cancel handler. No, or cancelling the dialog, re-enables the bottom
 * sheet's secondary action button.
 */
package ru.altavan.app.ui.main.map

import android.content.DialogInterface
import android.widget.Button
import org.jetbrains.anko.AlertBuilder
import ru.altavan.app.R

class BookingCancelAlert(private val activity: MapActivity, private val vehicleIndex: Int) : (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(builder: AlertBuilder<out DialogInterface>) {
		builder.positiveButton(android.R.string.yes) {
			// Yes leaves the button disabled and passes control to the presenter.
			activity.presenter.onBookingCancelConfirmed(vehicleIndex)
		}
		builder.negativeButton(android.R.string.no) {
			activity.bottomSheetSelectedVehicleView.findViewById<Button>(R.id.secondaryActionButton)!!.isEnabled = true
		}
		builder.onCancelled {
			activity.bottomSheetSelectedVehicleView.findViewById<Button>(R.id.secondaryActionButton)!!.isEnabled = true
		}
	}
}
