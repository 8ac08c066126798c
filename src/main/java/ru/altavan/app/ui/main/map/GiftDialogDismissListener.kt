/*
 * Click listener that dismisses the AlertDialog it was given; the dialog must be non-null by the
 * time of the click.
 */
package ru.altavan.app.ui.main.map

import android.app.AlertDialog
import android.view.View

class GiftDialogDismissListener(private val dialog: AlertDialog?) : View.OnClickListener {
	override fun onClick(view: View?) {
		dialog!!.dismiss()
	}
}
