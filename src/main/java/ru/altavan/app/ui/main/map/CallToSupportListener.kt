package ru.altavan.app.ui.main.map

import android.content.Intent
import android.net.Uri
import android.view.View
import ru.altavan.app.Const

/**
 * The report dialog's "call support" row: opens the dialer with the support number (ACTION_DIAL
 * only prefills it, so no call permission is needed).
 */
class CallToSupportListener(private val reportListener: ReportListener) : View.OnClickListener {
	override fun onClick(view: View?) {
		reportListener.activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Const.supportPhone)))
	}
}
