/*
 * Shows the detailed insurance conditions page in a WebView with an up arrow in the toolbar. The
 * page address comes from the config repository.
 */
package ru.altavan.app.ui.main.insurance

import android.net.Uri
import android.os.Bundle
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_faq.*

import ru.altavan.app.R
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity

class InsuranceDetailedConditionsActivity  : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setSupportActionBar(toolbar)
        // supportActionBar stays null if the layout's toolbar could not be set, so both display
        // flags are guarded.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // A plain WebViewClient keeps links loading inside this WebView instead of handing them to
        // an outside browser.
        faqWebView.webViewClient = WebViewClient()
        val settings = faqWebView.settings
        settings.javaScriptEnabled = true
        // Together with useWideViewPort, this zooms the page out so that its full width fits the
        // screen.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        var url = ConfigRepositoryProvider.instance.getUrlInsuranceDetailedConditions()
        // WebView can't render PDFs itself, so they are shown through the Google Docs viewer
        if (url.contains(".pdf")) url="http://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}"
        // The check matches ".pdf" anywhere in the address. For example, a link ending in
        // terms.pdf is escaped with Uri.encode and passed as the viewer's url parameter.
        faqWebView.loadUrl(url)
    }
}
