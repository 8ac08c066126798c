/*
 * Runs the card-binding requests. cardBinding sends the cryptogram, and the response either
 * forwards the bank's 3DS parameters to the view or reloads the bound cards and reports
 * completion. The deposit flag set beforehand and the card type from the last cardBinding call are
 * carried into completion and into failure analytics. Every request shows loading on subscribe,
 * hides it once it ends, and is passed to track().
 */
package ru.altavan.app.ui.main.wallet.card_binding

import com.crashlytics.android.Crashlytics
import moxy.InjectViewState
import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class CardBindingPresenter(
        analyticService: AnalyticService
) : BasePresenter<CardBindingView>(analyticService) {

    /**
     * Only ever set to true, by onAttachCardAndUpdateDepositAction, so that call must come before
     * completion is reported to have any effect.
     */
    private var isNeedUpdateDeposit = false
    /**
     * Empty until cardBinding runs, so a post3Ds failure before then logs an empty type.
     */
    private var cardType: String = ""

    // Card binding:
    fun cardBinding(cardCryptogramPacket: String, cardHolder: String, cardType: String) {
        this.cardType = cardType
        val disposable = PaymentRepositoryProvider.instance
                .bindCard(cardCryptogramPacket, cardHolder)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doAfterTerminate { viewState.hideLoading() }
                .subscribe({
                    // On 3DS required:
                    if (it.needSecure3D) {
                        // Records the 3DS parameters in the crash log before the view opens the
                        // bank page.
                        Crashlytics.log("on 3ds request - needSecure3D: ${it.needSecure3D}" +
                                "| acsUrl: ${it.acsUrl}| paReq: ${it.paReq}| md: ${it.md}")
                        viewState.run3Ds(
                                it.needSecure3D,
                                it.acsUrl,
                                it.paReq,
                                it.md
                        )
                    } // need 3DS
                    // Without 3DS return list of cards:
                    else {
                        getBindingCards()
                    }
                }, { error ->
                    AmplitudeLogger.bindingCardFailLog(cardType, error.localizedMessage ?: "binding card error")
                    // A null message is logged with fixed fallback text, and the error itself
                    // still goes to the base handler.
                    handleError(error)
                })
        disposable.track()
    }

    /**
     * On success the cards are reloaded and completion follows. A ServerException's message is
     * shown as a card error, which the view state keeps for a view that reattaches. Other errors
     * go to the base handler and are logged only when they carry a message.
     */
    fun post3Ds(md: String, paRes: String) {
        PaymentRepositoryProvider.instance
                .post3Ds(md, paRes)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doAfterTerminate { viewState.hideLoading() }
                .subscribe({
                    getBindingCards()
                }, { error ->
                    when (error) {
                        is ServerException -> {
                            AmplitudeLogger.bindingCardFailLog(cardType, error.localizedMessage ?: "post3Ds card error")
                            viewState.showCardError(error.localizedMessage)
                        }
                        else -> {
                            error.message?.let { AmplitudeLogger.bindingCardFailLog(cardType, it) }
                            super.handleError(error)
                        }
                    }
                }).track()
    }

    // Attach card and than update deposit info:
    fun onAttachCardAndUpdateDepositAction() {
        isNeedUpdateDeposit = true
    }

    fun on3dsComplete() {
        viewState.cardBindingComplete(isNeedUpdateDeposit)
    }

    // Reloads the bound cards and then reports the binding as complete.
    private fun getBindingCards() {
        PaymentRepositoryProvider.instance
                .getCards()
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doAfterTerminate { viewState.hideLoading() }
                .subscribe({
                    // The loaded list is not read; any successful load leads to completion, and a
                    // failure goes to handleError with no analytics log.
                    viewState.cardBindingComplete(isNeedUpdateDeposit)
                }, this::handleError).track()
    }
}
