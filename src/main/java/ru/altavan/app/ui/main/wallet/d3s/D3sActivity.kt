/*
 * Runs the card authorization page in a D3SView and hands its outcome back to the launching
 * screen. onCreate starts authorization with the intent's URL, MD and PaReq. The completed MD and
 * PaRes go to D3sPresenter, which answers through cardBindingComplete or cardBindingError; both of
 * these set a result and finish.
 */
package ru.altavan.app.ui.main.wallet.d3s

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import eu.livotov.labs.android.d3s.D3SSViewAuthorizationListener
import eu.livotov.labs.android.d3s.D3SView
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.Logger
import ru.altavan.app.R
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity

class D3sActivity : BaseActivity(), D3sView, D3SSViewAuthorizationListener {

    // -- Private properties -------------------------------------------------------------------------

    private lateinit var mAcsUrl: String
    private lateinit var mMd: String
    private lateinit var mPaReq: String

    // -- Injected properties ------------------------------------------------------------------------

    @InjectPresenter
    lateinit var presenter: D3sPresenter

    /**
     * Moxy calls this through the presenters binder when it needs a new presenter; nothing here
     * calls it directly.
     */
    @ProvidePresenter
    fun providePresenter(): D3sPresenter {
        return D3sPresenter(AnalyticServiceProvider.instance)
    }

    // -- D3SSViewAuthorizationListener callbacks ----------------------------------------------------

    override fun onAuthorizationStarted(view: D3SView?) {
    }

    /**
     * A null md or paRes throws here, before any request is made.
     */
    override fun onAuthorizationCompleted(md: String?, paRes: String?) {
        presenter.post3Ds(md!!, paRes!!)
    }

    override fun onAuthorizationCompletedInStackedMode(finalizationUrl: String?) {
        TODO("not implemented")
    }

    override fun onAuthorizationWebPageLoadingProgressChanged(progress: Int) {
    }

    /**
     * No result is set, so the launching screen receives Android's default RESULT_CANCELED.
     */
    override fun onAuthorizationWebPageLoadingError(errorCode: Int, description: String?, failingUrl: String?) {
        finish()
    }

    // -- Override methods: BaseActivity -------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_d3s)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // All three extras are required; a missing one throws before the authenticator view is
        // used.
        mAcsUrl = intent.getStringExtra("acsUrl")!!
        mMd = intent.getStringExtra("md")!!
        mPaReq = intent.getStringExtra("paReq")!!

        // The listener is set before authorize so that the completion callbacks reach this
        // activity.
        findViewById<D3SView>(R.id.authenticator)!!.setAuthorizationListener(this)
        findViewById<D3SView>(R.id.authenticator)!!.authorize(mAcsUrl, mMd, mPaReq)
    }

    // -- Override methods D3sView -------------------------------------------------------------------

    override fun cardBindingComplete() {
        // The launching intent is returned unchanged as the result data.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun cardBindingError(message: String) {
        Logger.writeCommonDebugLog(this.javaClass.simpleName, message);
        // The result code is the same as on success, so the caller tells the two cases apart by
        // whether this extra is present.
        intent.putExtra(EXTRA_MESSAGE_KEY, message)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // -- Companion ----------------------------------------------------------------------------------

    companion object {
        val EXTRA_MESSAGE_KEY = "MESSAGE"
    }
}
