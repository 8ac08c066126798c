package ru.altavan.app.ui.main.map

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Single-button alert; dismissing it is the only action offered.
 */
object CurrentZoneWarningAlternateAlert : (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(builder: AlertBuilder<out DialogInterface>) {

		builder.positiveButton(android.R.string.yes) {
			// Empty lambda, so we have okay button
		}
	}
}
