/*
 * Drives the order summary screen by feeding a Moxy view from repositories. onAttach reads the
 * cached order, shows it, and either draws its route with start and end markers and address labels
 * or just focuses its single point. onBackPressed decides between the rate-app dialog and closing
 * the screen. getInsurancePdf saves the downloaded insurance document into the cache directory and
 * asks the view to open it. Both of the last two show a loading indicator while their request
 * runs.
 */
package ru.altavan.app.ui.main.orderSummary

import java.io.File
import moxy.InjectViewState
import okio.Okio
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.domain.RateAppInteractorProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class OrderSummaryPresenter(analyticService: AnalyticService) : BasePresenter<OrderSummaryView>(analyticService) {

    /**
     * Replaced each time the cache emits; it may hold null, since the emitted order is handled as
     * nullable.
     */
    private var order: Order? = null

    private val rateAppInteractor = RateAppInteractorProvider.getInstance()

    fun onAttach() {
        OrderingRepositoryProvider.instance.getOrderCache()
            .addSchedulers()
            .subscribe({ order ->
                this.order = order
                viewState.showSummary(order)
                order?.let {
                    // A route needs at least two points, a single point is only focused, and an
                    // empty track leaves just the summary on screen.
                    if (it.track.size > 1) {
                        // The route starts with a copy of its first point
                        val list = mutableListOf(it.track.first())
                        // For a track [A, B] the list becomes [A, A, B], and both the route and
                        // the focused area use it.
                        list.addAll(it.track)
                        viewState.showOrderRoute(list)
                        viewState.focusArea(list)
                        viewState.drawStartLocation(it.track.first())
                        viewState.drawEndLocation(it.track.last())
                        // Start and finish names are requested separately, and each result fills
                        // only its own label.
                        getStartPlaceName(it.track.first().latitude, it.track.first().longitude)
                        getFinishPlaceName(it.track.last().latitude, it.track.last().longitude)
                    } else if (it.track.isNotEmpty()) {
                        viewState.focusPoint(it.track.first())
                    }
                }
            }, this@OrderSummaryPresenter::handleError)
    }

    private fun getStartPlaceName(startBikeLatitude: Double, startBikeLongitude: Double) {
        // Any lookup error is replaced with a fixed message, so the start label still gets text
        // when the address cannot be resolved.
        LocationRepositoryProvider.instance.getPlaceName(startBikeLatitude, startBikeLongitude, true)
            .onErrorReturn { "Не удалось получить адрес" }
            .addSchedulers()
            .subscribe({ placeName -> viewState.showStartPlaceName(placeName.toString()) },
                { e -> e.printStackTrace() })
    }

    private fun getFinishPlaceName(finishBikeLatitude: Double, finishBikeLongitude: Double) {
        LocationRepositoryProvider.instance.getPlaceName(finishBikeLatitude, finishBikeLongitude, true)
            .onErrorReturn { "Не удалось получить адрес" }
            .addSchedulers()
            .subscribe({ placeName -> viewState.showFinishPlaceName(placeName.toString()) },
                { e -> e.printStackTrace() })
    }

    fun onBackPressed() {
        // showLoading runs on subscription and hideLoading in doFinally, so the indicator is
        // cleared after success, error or disposal.
        rateAppInteractor.isNeedRateApp()
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                // The app is stored as rated as soon as the dialog is shown, whatever the user
                // then chooses, and the screen is not closed on this path.
                if (it) {
                    viewState.showRateAppDialog()
                    StorageRepositoryImpl.putIsAppRated(true)
                } else {
                    viewState.closeScreen()
                }
            }, this@OrderSummaryPresenter::handleError)
    }

    fun getInsurancePdf(cacheDir: File, orderId: String) {
        OrderingRepositoryProvider.instance.getInsurancePdf(orderId)
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                // The name depends only on orderId, so downloading the same order again overwrites
                // the earlier file in cacheDir.
                val file = File(cacheDir, "insurance-pdf-$orderId.pdf")
                // use closes both the response source and the file sink even if copying throws,
                // and openPdf runs only after the whole body is written.
                it.source().use { source ->
                    val sink = Okio.buffer(Okio.sink(file))
                    sink.use { sink.writeAll(source) }
                }
                viewState.openPdf(file)
            }, this::handleError)
    }
}
