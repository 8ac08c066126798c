/*
 * Presenter for order history that loads orders page by page from the ordering repository and
 * sends the results, loading state and errors to the view state. onFirstViewAttach fetches the
 * first page and stores it in lastPage. onLoadMore asks for the page after lastPage and appends
 * it, so it must only run after a first load has succeeded.
 */
package ru.altavan.app.ui.main.orderHistory

import android.annotation.SuppressLint

import java.util.concurrent.TimeUnit

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.api.model.OrdersPageResponse
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@SuppressLint("CheckResult")
@InjectViewState
class OrderHistoryPresenter(analyticService: AnalyticService) : BasePresenter<OrderHistoryView>(analyticService) {

    /**
     * Read by onLoadMore; reading it before the first successful load throws, since it is
     * lateinit.
     */
    private lateinit var lastPage: OrdersPageResponse

    override fun onFirstViewAttach() {
        val observable = OrderingRepositoryProvider.instance.getOrders()
            .delay(500, TimeUnit.MILLISECONDS)

        observable.addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                lastPage = it
                // An empty first page shows the no-history state instead of adding an empty list.
                if (it.entries.isEmpty()) {
                    viewState.showNoHistory()
                } else {
                    viewState.addData(it.entries.toMutableList())
                }
            }, { throwable ->
                handleError(throwable)
                viewState.showNoConnectionError()
            })
    }

    /**
     * При клике на заказ показываем его сводку
     */
    fun onOrderClick(order: Order) {
        OrderingRepositoryProvider.instance.setOrderCache(order)
        viewState.showOrderSummary()
    }

    fun onLoadMore() {
        // If lastPage.currentPage is 2, page 3 is requested; failures here only go to handleError,
        // without the no-connection screen.
        OrderingRepositoryProvider.instance
            .getOrders(lastPage.currentPage + 1)
            .delay(500, TimeUnit.MILLISECONDS)
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                lastPage = it
                viewState.addData(it.entries.toMutableList())
            }, ::handleError)
    }

}
