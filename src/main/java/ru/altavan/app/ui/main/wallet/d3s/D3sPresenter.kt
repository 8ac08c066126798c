/*
 * Posts the authorization result to the payment repository and turns the outcome into D3sView
 * calls, showing a loading indicator while the request runs. Failures go through handleError,
 * which maps each exception type to one view method.
 */
package ru.altavan.app.ui.main.wallet.d3s

import io.reactivex.exceptions.CompositeException
import moxy.InjectViewState
import retrofit2.HttpException
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class D3sPresenter(analyticService: AnalyticService) : BasePresenter<D3sView>(analyticService) {

    // -- Public methods -----------------------------------------------------------------------------

    fun post3Ds(md: String, paRes: String) {
        // doOnTerminate hides the loading indicator after both success and error, but not if the
        // subscription is disposed first.
        PaymentRepositoryProvider.instance.post3Ds(md, paRes)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doOnTerminate { viewState.hideLoading() }
                .subscribe({
                    viewState.cardBindingComplete()
                }, { this.handleError(it) })
    }

    // -- Override methods ---------------------------------------------------------------------------

    override fun handleError(rootError: Throwable) {
        fun errorHandler(error: Throwable) = when (error) {
            is ServerException -> viewState.cardBindingError(error.message!!)
            is HttpException -> viewState.showNetworkError()
            else -> viewState.showUnknownError()
        }

        // Each wrapped exception is handled in turn. A CompositeException holding a
        // ServerException and an IOException therefore calls cardBindingError and then
        // showUnknownError.
        if (rootError is CompositeException) {
            rootError.exceptions.forEach { errorHandler(it) }
        } else errorHandler(rootError)
    }
}
