/*
 * Shows a yes/no logout prompt whose yes runs logOut. logOut logs the event to Amplitude, blanks
 * the customer API URL and tells the presenter. It then clears stored data, removes map overlays
 * and switches the activity to its auth interface.
 */
package ru.altavan.app.ui.main.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import ru.altavan.app.App
import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.data.storage.StorageRepositoryImpl

class LogoutAlert(private val activity: MapActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(builder: AlertBuilder<out DialogInterface>) {
		builder.positiveButton(android.R.string.yes) { logOut() }
		builder.negativeButton(android.R.string.no) {}
	}

	/** Also run when the profile screen answers that the rider logged out there. */
	fun logOut() {
		AmplitudeLogger.logoutLog()
		App.CUSTOMER_API_URL = ""
		activity.presenter.onLogout()
		StorageRepositoryImpl.clearAll()
		activity.run {
			removeEndZones()
			// Direction overlays are cleared by index, 0 through 4 one at a time; any index above
			// 4 is left untouched.
			clearVehicleDirections(0)
			clearVehicleDirections(1)
			clearVehicleDirections(2)
			clearVehicleDirections(3)
			clearVehicleDirections(4)
			showAuthInterface()
		}
	}
}
