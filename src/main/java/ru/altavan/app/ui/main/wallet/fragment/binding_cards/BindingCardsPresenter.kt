/*
 * Fetches and deletes bound payment cards through the payment repository and sends the results to
 * the view through Moxy's viewState. Each request runs through addSchedulers, its disposable is
 * tracked, and failures go to handleError. A delete chains into a fresh card fetch.
 */
package ru.altavan.app.ui.main.wallet.fragment.binding_cards

import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class BindingCardsPresenter(analyticService: AnalyticService) :
    BasePresenter<BindingCardsView>(analyticService) {

    /**
     * Clears any loading indicator that a pending delete or refetch left showing.
     */
    fun dispatchOnStop() {
        viewState.hideLoading()
    }

    /**
     * Asks the server, since the stored list is refreshed only after the wallet's own request, so
     * a card bound just now is listed on return.
     */
    fun getBindingCards() {
        val disposable: Disposable = PaymentRepositoryProvider.instance.getCards()
            .addSchedulers()
            .subscribe({ response -> viewState.showBindingCards(response.entries) }) { throwable -> handleError(throwable) }
        disposable.track()
    }

    /**
     * Loading shows on subscribe. An error hides it here, while success hands off to
     * requestBindingCards, which hides it.
     */
    fun deleteCard(id: String) {
        val disposable: Disposable = PaymentRepositoryProvider.instance.cardDelete(id)
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doOnError { viewState.hideLoading() }
            .subscribe({ requestBindingCards() }) { throwable -> handleError(throwable) }
        disposable.track()
    }

    /**
     * Only deleteCardSuccess reaches the view, and the fetched list is dropped. Loading hides once
     * the request succeeds or fails.
     */
    private fun requestBindingCards() {
        val disposable: Disposable = PaymentRepositoryProvider.instance.getCards()
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doAfterTerminate { viewState.hideLoading() }
            .subscribe({ response -> viewState.deleteCardSuccess() }) { throwable ->
                handleError(
                    throwable
                )
            }
        disposable.track()
    }
}
