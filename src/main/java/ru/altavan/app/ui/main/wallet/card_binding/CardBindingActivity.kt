/*
 * Turns entered card data into a cryptogram for CardBindingPresenter and acts on its answers. A
 * 3-D Secure request opens D3sActivity. Success shows a toast, may open the wallet for a deposit
 * update, and closes the screen with RESULT_OK. The launching-intent flag must reach the presenter
 * before binding starts, and a Google Pay readiness check at creation sets the button's
 * visibility.
 */
package ru.altavan.app.ui.main.wallet.card_binding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.android.gms.wallet.IsReadyToPayRequest
import kotlinx.android.synthetic.main.activity_card_binding.*
import kotlinx.android.synthetic.main.card_data_view.view.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import org.jetbrains.anko.intentFor
import ru.altavan.app.R
import ru.altavan.app.cloud_payments.CardCryptogram
import ru.altavan.app.cloud_payments.CardDataViewListener
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.wallet.EXTRA_UPDATE_DEPOSIT_ACTION
import ru.altavan.app.ui.main.wallet.MyWalletActivity
import ru.altavan.app.ui.main.wallet.d3s.D3sActivity
import ru.altavan.app.ui.main.wallet.googlePay.GooglePaymentUtils

/**
 * Intent extra read in onCreate; when true, a successful binding also opens MyWalletActivity with
 * EXTRA_UPDATE_DEPOSIT_ACTION set.
 */
const val EXTRA_CARD_ATTACH_AND_UPDATE_DEPOSIT_ACTION = "extra_is_card_attach_and_update_deposit_action"

/**
 * Binds a card: CardDataView's data goes as a cryptogram to the presenter, the bank's 3-D Secure
 * page runs in D3sActivity, and its result comes back in onActivityResult.
 */
class CardBindingActivity : BaseActivity(), CardBindingView, CardDataViewListener {

    @InjectPresenter
    lateinit var presenter: CardBindingPresenter

    /**
     * Moxy calls this only when no retained presenter exists, so the presenter and its deposit
     * flag survive configuration changes.
     */
    @ProvidePresenter
    fun providePresenter(): CardBindingPresenter = CardBindingPresenter(AnalyticServiceProvider.instance)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_binding)
        setSupportActionBar(toolbar)

        // This runs again on every recreation, which does no harm because the presenter only ever
        // sets its flag to true.
        if (intent.getBooleanExtra(EXTRA_CARD_ATTACH_AND_UPDATE_DEPOSIT_ACTION, false)) {
            presenter.onAttachCardAndUpdateDepositAction()
        }
        cardDataView.setCardDataViewListener(this)
        // The Google Pay button shows only while Google Pay can pay.
        cardDataView.btnGPay.visibility = View.GONE
        clickGPay()
    }

    override fun makeCharge(cardNumber: String, expDate: String, cvv: String, holderName: String, amount: Double, currency: String, desc: String) {
        // A missing profile or a missing public id falls back to an empty string.
        val publicId = StorageRepositoryImpl.getProfileBonuses()?.cloudPaymentsPublicId ?: ""
        // The card type comes from the raw number so the presenter can tag failure analytics with
        // it.
        presenter.cardBinding(CardCryptogram.create(cardNumber, expDate, cvv, publicId), holderName, CardCryptogram.cardType(cardNumber))
    }

    /** Asks Google Pay whether it can pay; the button is shown only on a yes. */
    override fun clickGPay() {
        val request = GooglePaymentUtils.isReadyToPayRequest() ?: return
        // The request JSON goes to a string and is parsed back into the Play Services type; a
        // failed task or a null result keeps the button hidden.
        GooglePaymentUtils.createPaymentsClient(this)
            .isReadyToPay(IsReadyToPayRequest.fromJson(request.toString()))
            .addOnCompleteListener { task ->
                cardDataView.btnGPay.visibility = if (task.isSuccessful && task.result == true) View.VISIBLE else View.GONE
            }
    }

    override fun run3Ds(needSecure3D: Boolean, acsUrl: String, paReq: String, md: String) {
        // The extras use plain string keys, so they must match the names D3sActivity reads;
        // REQUEST_3DS routes the answer back to onActivityResult.
        startActivityForResult(intentFor<D3sActivity>("acsUrl" to acsUrl, "md" to md, "paReq" to paReq), REQUEST_3DS)
    }

    /** D3sActivity answers RESULT_OK both ways; a failure carries the server's message. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and a cancelled page, such as backing out, leave the screen open
        // with no message.
        if (requestCode != REQUEST_3DS || resultCode != Activity.RESULT_OK) return
        val message = data?.getStringExtra(D3sActivity.EXTRA_MESSAGE_KEY)
        // A null intent or a missing extra counts as success, and the presenter then reports
        // completion without the card reload that the no-3DS path does.
        if (message != null) showCardError(message) else presenter.on3dsComplete()
    }

    override fun cardBindingComplete(needUpdateDeposit: Boolean) {
        Toast.makeText(this, getString(R.string.card_bind_success_text), Toast.LENGTH_SHORT).show()
        if (needUpdateDeposit) {
            startActivity(intentFor<MyWalletActivity>(EXTRA_UPDATE_DEPOSIT_ACTION to true))
        }
        // The result must be set before finish() for the caller to receive it.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showCardError(message: String) {
        showError(message)
    }

    companion object {
        private const val REQUEST_3DS = 3
    }
}
