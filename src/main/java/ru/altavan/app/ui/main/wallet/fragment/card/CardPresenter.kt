/*
 * Sends card payment requests for a purchase, a deposit and a debt posting, and reports their
 * progress to CardView through the Moxy view state. Each request disables the tapped button and
 * shows loading when subscribed, then undoes both when the stream ends. On success it shows the
 * result for the wallet type; on failure it hands the error to the inherited handleError.
 */
package ru.altavan.app.ui.main.wallet.fragment.card

import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonParser
import moxy.InjectViewState
import org.json.JSONObject
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.utils.JWTUtilsToken

@InjectViewState
class CardPresenter(analyticService: AnalyticService) : BasePresenter<CardView>(analyticService) {

    /**
     * hideLoading uses the Skip strategy, so if no view is attached when the screen stops, this
     * hide is dropped rather than queued.
     */
    fun dispatchOnStop() {
        viewState.hideLoading()
    }

    /**
     * The view passed in is the button that started the request; doFinally re-enables it after
     * success, error or disposal alike.
     */
    fun doPurchase(view: View, cardId: String, bonusPacketId: String, walletType: WalletType) {
        PaymentRepositoryProvider.instance.doPurchase(cardId, bonusPacketId)
            .addSchedulers()
            .doOnSubscribe { viewState.disableButton(view, true); viewState.showLoading() }
            .doFinally { viewState.hideLoading(); viewState.disableButton(view, false) }
            .subscribe({ viewState.showSuccess(walletType) }, { handleError(it) })
    }

    /**
     * Follows the same flow as doPurchase; only the repository call and its package id differ.
     */
    fun putOnDeposit(view: View, cardId: String, depositPackageId: String, walletType: WalletType) {
        PaymentRepositoryProvider.instance.putOnDeposit(cardId, depositPackageId)
            .addSchedulers()
            .doOnSubscribe { viewState.disableButton(view, true); viewState.showLoading() }
            .doFinally { viewState.hideLoading(); viewState.disableButton(view, false) }
            .subscribe({ viewState.showSuccess(walletType) }, { handleError(it) })
    }

    fun postDebt(view: View, cardId: String, walletType: WalletType) {
        val token: String? = StorageRepositoryImpl.getToken()
        var userId = ""
        // With no stored token, the request is still sent with an empty user id.
        if (token != null) {
            // the user id is the "sub" claim of the stored JWT
            try {
                // Gson serialises the decoded token and asString reads it back, which works only
                // if it serialises to a JSON string; that text is then parsed as a JSON object. A
                // missing "sub" key, a non-string value or bad JSON all throw and fall to the
                // catch.
                userId = JSONObject(
                    JsonParser().parse(
                        Gson().toJson(JWTUtilsToken.decoded(token))
                    ).asString
                )["sub"].toString()
            } catch (e: Exception) {
                userId = ""
            }
        }
        PaymentRepositoryProvider.instance.postDebt(cardId, userId)
            .addSchedulers()
            .doOnSubscribe { viewState.disableButton(view, true); viewState.showLoading() }
            .doFinally { viewState.hideLoading(); viewState.disableButton(view, false) }
            .subscribe({ viewState.showSuccess(walletType) }, { handleError(it) })
    }

}
