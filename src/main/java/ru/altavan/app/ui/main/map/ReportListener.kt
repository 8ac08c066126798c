/*
 * Opens a report dialog without a title and with two actions. One calls support through
 * CallToSupportListener. The other reports bike damage through the presenter and then closes the
 * dialog.
 */
package ru.altavan.app.ui.main.map

import android.app.Dialog
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.Window
import ru.altavan.app.R

class ReportListener(internal val activity: MapActivity) : () -> Unit {
	override fun invoke() {
		val dialog = Dialog(activity)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		val inflater = activity.layoutInflater
		val dialogView = inflater.inflate(R.layout.request_dialog_layout, null)
		dialogView.findViewById<View>(R.id.call_to_support)!!.setOnClickListener(CallToSupportListener(this))
		dialogView.findViewById<View>(R.id.bike_damages_request)!!.setOnClickListener {
			activity.presenter.onReportBikeDamagesClick()
			dialog.dismiss()
		}
		dialog.setContentView(dialogView)
		// attributes is null when the dialog has no window, so every positioning step below then
		// does nothing.
		val layout = dialog.window?.attributes
		layout?.gravity = Gravity.NO_GRAVITY
		val displaySize = Point()
		(activity.windowManager.defaultDisplay).getSize(displaySize)
		// x and y take the default display's full width and height in pixels.
		layout?.x = displaySize.x
		layout?.y = displaySize.y
		dialog.window?.attributes = layout
		dialog.show()
	}
}
