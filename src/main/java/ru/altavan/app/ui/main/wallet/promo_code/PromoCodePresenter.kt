/*
 * Sends an entered promo code to the wallet repository. On success it tells the view to return to
 * the wallet with the formatted bonus, and failures go to the inherited handleError. Every
 * request's subscription is collected in one CompositeDisposable, and onDetach disposes it.
 */
package ru.altavan.app.ui.main.wallet.promo_code

import io.reactivex.disposables.CompositeDisposable
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeRequestBody
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.wallet.WalletRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class PromoCodePresenter(analyticService: AnalyticService) :
    BasePresenter<PromoCodeView>(analyticService) {

    private var compositeDisposable = CompositeDisposable()

    fun activatePromoCode(code: String) {
        val paymentDisposable =
            WalletRepositoryProvider.instance.activatePromoCodeFromPayment(PromoCodeRequestBody(code))
                .addSchedulers()
                .doOnSubscribe {
                }
                .doFinally {
                }
                .subscribe({ response ->
                    viewState.onBackToMyWallet(response.bonus.getValueFormatted())
                }, this::handleError)
        // Kept so that onDetach can cancel this request if the screen is destroyed before the
        // response arrives.
        compositeDisposable.add(paymentDisposable)
    }

    fun onDetach() {
        // After this call, any disposable added to the composite is disposed at once, so
        // activatePromoCode called later would not deliver its result.
        compositeDisposable.dispose()
    }
}
