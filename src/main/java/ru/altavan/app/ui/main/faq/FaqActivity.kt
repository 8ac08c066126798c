/*
 * Shows the FAQ page from the faq_url string in a WebView under a toolbar with an up arrow, with
 * JavaScript enabled and the page scaled to fit the screen width.
 */
package ru.altavan.app.ui.main.faq

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import ru.altavan.app.R
import ru.altavan.app.ui.base.BaseActivity

class FaqActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        with(findViewById<WebView>(R.id.faqWebView)!!) {
            // With a WebViewClient set, links clicked on the page load inside this WebView instead
            // of opening another app.
            webViewClient = WebViewClient()
        }

        findViewById<WebView>(R.id.faqWebView)!!.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        findViewById<WebView>(R.id.faqWebView)!!.loadUrl(getString(R.string.faq_url))
    }
}
