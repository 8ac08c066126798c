// Stand-in for 3DSView (eu.livotov.labs.android.d3s), not served by any registry here: the members
// this project calls, on android.webkit.WebView.
package eu.livotov.labs.android.d3s

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLEncoder

/**
 * A WebView that runs a 3-D Secure authorization: [authorize] posts the MD, PaReq and TermUrl
 * form fields to the bank's ACS page, the user completes the bank's check there, and the page
 * posts MD and PaRes back to the TermUrl. That post-back is caught in the view (it never leaves
 * the device) and its values go to the listener's onAuthorizationCompleted.
 */
@SuppressLint("SetJavaScriptEnabled")
class D3SView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    private var listener: D3SSViewAuthorizationListener? = null

    /** Set by [authorize]; posts to it are the end of the flow. */
    private var termUrl: String? = null

    /** The MD given to [authorize]; the ACS page sends it back unchanged. */
    private var requestMd: String? = null

    /** Whether the current flow has already been reported as completed. */
    private var completed = false

    /** The last MD and PaRes seen in a form aimed at [termUrl], kept in case the post-back
     * navigation starts before the form's submit could be caught. */
    @Volatile
    private var seenMd: String? = null
    @Volatile
    private var seenPaRes: String? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
        webViewClient = Client()
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                listener?.onAuthorizationWebPageLoadingProgressChanged(newProgress)
            }
        }
    }

    fun setAuthorizationListener(listener: D3SSViewAuthorizationListener) {
        this.listener = listener
    }

    /**
     * Posts the MD, PaReq and TermUrl fields to [acsUrl] and shows the bank's page. The result
     * comes to the listener.
     */
    fun authorize(acsUrl: String, md: String, paReq: String) {
        completed = false
        requestMd = md
        seenMd = null
        seenPaRes = null
        val term = DEFAULT_TERM_URL
        termUrl = term
        listener?.onAuthorizationStarted(this)
        val body = listOf("MD" to md, "PaReq" to paReq, "TermUrl" to term)
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
        postUrl(acsUrl, body.toByteArray(Charsets.UTF_8))
    }

    private fun isTermUrl(url: String?): Boolean {
        val term = termUrl ?: return false
        return url != null && url.startsWith(term)
    }

    private fun complete(md: String?, paRes: String?) {
        if (completed) return
        completed = true
        stopLoading()
        listener?.onAuthorizationCompleted(md, paRes)
    }

    /** Hooks form submission on the current page so a post to the TermUrl is caught in the page. */
    private fun injectHook(view: WebView) {
        val term = termUrl ?: return
        val script = """
            (function() {
              if (window.__d3sHooked) return; window.__d3sHooked = true;
              var term = ${quote(term)};
              function field(f, name) {
                var e = f.elements[name] || f.elements[name.toLowerCase()] || f.elements[name.toUpperCase()];
                return e ? e.value : null;
              }
              function aimed(f) { return f && f.action && f.action.indexOf(term) === 0; }
              function note() {
                for (var i = 0; i < document.forms.length; i++) {
                  var f = document.forms[i];
                  if (aimed(f)) $BRIDGE_NAME.seen(field(f, 'MD'), field(f, 'PaRes'));
                }
              }
              function grab(f) {
                if (!aimed(f)) return false;
                $BRIDGE_NAME.completed(field(f, 'MD'), field(f, 'PaRes'));
                return true;
              }
              var submit = HTMLFormElement.prototype.submit;
              HTMLFormElement.prototype.submit = function() { if (!grab(this)) submit.call(this); };
              document.addEventListener('submit', function(e) { if (grab(e.target)) e.preventDefault(); }, true);
              document.addEventListener('input', note, true);
              document.addEventListener('change', note, true);
              note();
            })();
        """.trimIndent()
        view.evaluateJavascript(script, null)
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            if (isTermUrl(url)) {
                // The post-back got past the page hook; use the values last seen in the page.
                view.stopLoading()
                val paRes = seenPaRes
                if (paRes != null) {
                    complete(seenMd ?: requestMd, paRes)
                } else if (!completed) {
                    completed = true
                    listener?.onAuthorizationWebPageLoadingError(
                        WebViewClient.ERROR_UNKNOWN, "PaRes could not be read from the post-back", url
                    )
                }
                return
            }
            super.onPageStarted(view, url, favicon)
            // Hooks the new page early, before its own scripts can submit a form.
            if (!completed) injectHook(view)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            if (!completed && !isTermUrl(url)) injectHook(view)
        }

        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            if (completed || isTermUrl(failingUrl)) return
            listener?.onAuthorizationWebPageLoadingError(errorCode, description, failingUrl)
        }
    }

    /** Called from the page's script, on a background thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun seen(md: String?, paRes: String?) {
            seenMd = md
            seenPaRes = paRes
        }

        @JavascriptInterface
        fun completed(md: String?, paRes: String?) {
            post { complete(md ?: requestMd, paRes) }
        }
    }

    private companion object {
        const val BRIDGE_NAME = "D3SBridge"

        /** The TermUrl given to the ACS page; the post-back to it is caught in the view. */
        const val DEFAULT_TERM_URL = "https://d3s.termurl.invalid/postback"

        fun quote(text: String): String =
            "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"
    }
}
