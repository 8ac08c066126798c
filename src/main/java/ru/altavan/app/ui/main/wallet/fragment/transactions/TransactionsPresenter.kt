/*
 * Loads the user's transactions page by page from the payment repository and fetches receipts,
 * driving TransactionsView through Moxy's viewState. Each request shows loading on subscribe and
 * hides it when the request ends, whether it succeeds or fails. The first page, from
 * dispatchCreateView, sets lastPage, and onLoadMore reads it to ask for the next page.
 */
package ru.altavan.app.ui.main.wallet.fragment.transactions

import java.util.concurrent.TimeUnit

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.Transaction
import ru.altavan.app.data.api.model.TransactionsPageResponse
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class TransactionsPresenter(analyticService: AnalyticService) :
    BasePresenter<TransactionsView>(analyticService) {

    /**
     * onLoadMore reads this, so a first load must succeed before the list can request more.
     */
    private lateinit var lastPage: TransactionsPageResponse
    private var transactions: List<Transaction>? = null

    fun dispatchCreateView() {
        PaymentRepositoryProvider.instance.getTransactions(1).addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                lastPage = it
                transactions = it.entries

                // An empty first page shows the empty state and leaves the list untouched.
                if (it.entries.isEmpty())
                    viewState.showNoHistory()
                else {
                    viewState.clearData()
                    viewState.addData(it.entries)
                }
            }, {
                // Any failure of the first load, not only a network one, shows the no-connection
                // layout.
                handleError(it)
                viewState.showNoConnectionError()
            })
    }

    fun dispatchOnStop() {
        viewState.hideLoading()
    }

    fun onTransactionClick(transaction: Transaction) {
        PaymentRepositoryProvider.instance.getTransactionReceipt(transaction.id).addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                viewState.showReceipt(it)
            }, {
                handleError(it)
            })
    }

    fun onLoadMore() {
        // With lastPage.currentPage at 2, this asks for page 3 and delays its result by 500 ms
        // before it reaches the view.
        PaymentRepositoryProvider.instance.getTransactions(lastPage.currentPage + 1).delay(500, TimeUnit.MILLISECONDS).addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                lastPage = it
                viewState.addData(it.entries)
            }, {
                handleError(it)
            })
    }
}
