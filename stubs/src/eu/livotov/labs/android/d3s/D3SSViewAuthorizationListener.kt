// Stand-in for 3DSView (eu.livotov.labs.android.d3s), not served by any registry here: the members
// this project calls.
package eu.livotov.labs.android.d3s

/** Receives the progress and the outcome of a [D3SView] 3-D Secure authorization. */
interface D3SSViewAuthorizationListener {
    /** The ACS page is being requested. */
    fun onAuthorizationStarted(view: D3SView?)

    /** The ACS page posted back to the TermUrl with these MD and PaRes values. */
    fun onAuthorizationCompleted(md: String?, paRes: String?)

    /** The flow finished at [finalizationUrl] (a mode in which the bank page redirects itself). */
    fun onAuthorizationCompletedInStackedMode(finalizationUrl: String?)

    /** Page loading progress, 0..100. */
    fun onAuthorizationWebPageLoadingProgressChanged(progress: Int)

    /** A page could not be loaded. */
    fun onAuthorizationWebPageLoadingError(errorCode: Int, description: String?, failingUrl: String?)
}
