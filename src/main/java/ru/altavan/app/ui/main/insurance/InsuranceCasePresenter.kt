/*
 * Downloads an order's insurance PDF through the ordering repository and saves it to a file in the
 * given directory. While the request runs, it shows a loading indicator, and it then passes the
 * file to the view. Failures go to the shared handleError of BasePresenter.
 */
package ru.altavan.app.ui.main.insurance

import io.reactivex.functions.Consumer

import java.io.File

import moxy.InjectViewState

import okhttp3.ResponseBody

import okio.Okio

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState class InsuranceCasePresenter(analyticService: AnalyticService) : BasePresenter<InsuranceCaseView>(analyticService) {
    fun getInsurancePdf(cacheDir: File, orderId: String) {
        // doOnSubscribe and doFinally pair the indicator: it is shown on subscribe and hidden
        // after success, after an error, or on disposal.
        OrderingRepositoryProvider.instance.getInsurancePdf(orderId)
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe(
                Consumer<ResponseBody> {
                    // The name depends only on orderId, so downloading the same order again
                    // overwrites the earlier file.
                    val pdf=File(cacheDir,"insurance-pdf-$orderId.pdf")
                    val sink = Okio.buffer(Okio.sink(pdf))
                    // The finally block closes the sink even if copying the body fails part way,
                    // so the file handle is released before the error propagates.
                    try {
                        sink.writeAll(it.source())
                    } finally {
                        sink.close()
                    }
                    // The view is called only after the whole body has been written and the sink
                    // closed, so the viewer sees a complete file.
                    viewState.openPdf(pdf)
                },
                ::handleError
            )
    }
}
