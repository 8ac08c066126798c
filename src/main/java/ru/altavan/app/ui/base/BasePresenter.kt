/*
 * Gives presenters one error-routing path and lifetime tracking for Rx subscriptions. handleError
 * splits a CompositeException into its parts and only logs breadcrumb exceptions. Every other
 * error goes to a BaseView command, an analytics log or both. Subscriptions registered through
 * track are disposed when the presenter is destroyed.
 */
package ru.altavan.app.ui.base

import android.util.Log
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import java.io.EOFException
import moxy.MvpPresenter
import retrofit2.HttpException
import ru.altavan.app.BreadcrumbException
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.repository.AnalyticService

abstract class BasePresenter<View : BaseView>(private val analyticService: AnalyticService) : MvpPresenter<View>() {

    private val disposables = CompositeDisposable()

    /**
     * Example: a CompositeException holding a BreadcrumbException and an HTTP 404 logs the
     * breadcrumb and then calls showNotFoundError. When it holds several non-breadcrumb parts,
     * each part can trigger its own view command.
     */
    open fun handleError(rootError: Throwable) {
        with(rootError) {
            val errorHandler: (Throwable) -> Unit = { error ->
                when (error) {
                    is HttpException -> when (error.code()) {
                        // Only code 400 passes the exception's own message to the view; when that
                        // message is null, nothing is shown.
                        400 -> error.message?.let(viewState::showError)
                        401 -> {
                            Log.d("LogAY", "error ${error.code()}")
                            viewState.showAuthorizationError()
                        }
                        403 -> {
                            Log.d("LogAY", "error ${error.code()}")
                            viewState.showAuthorizationError()
                        }
                        404 -> viewState.showNotFoundError()
                        429 -> {
                            analyticService.logError("429 Internal Server Error", this@BasePresenter::class.java.simpleName, error)
                            viewState.showBadGatewayError()
                        }
                        500 -> {
                            analyticService.logError("500 Internal Server Error", this@BasePresenter::class.java.simpleName, error)
                            viewState.showInternalServerError()
                        }
                        502 -> viewState.showBadGatewayError()
                        else -> viewState.showNetworkError()
                    }
                    is ServerException -> {
                        // Only a ServerException whose message equals this exact key is swallowed;
                        // any other message is shown unchanged.
                        when (error.message) {
                            "errorResponse.error" -> {
                                // this message is not shown to the user
                            }
                            else -> error.message?.let(viewState::showError)
                        }
                    }
                    is EOFException -> analyticService.logError(tag = this@BasePresenter::class.java.simpleName, error = error)
                    else -> {
                        // An EOFException is only logged, while any unmatched type is logged and
                        // also reported to the user as an unknown error.
                        analyticService.logError(tag = this@BasePresenter::class.java.simpleName, error = error)
                        viewState.showUnknownError()
                    }
                }
            }
            if (this is CompositeException) {
                exceptions.forEach {
                    when (it) {
                        is BreadcrumbException -> analyticService.logError("BreadcrumbException", this@BasePresenter::class.java.simpleName, it)
                        else -> errorHandler(it)
                    }
                }
            } else {
                when (this) {
                    is BreadcrumbException -> analyticService.logError("BreadcrumbException", this@BasePresenter::class.java.simpleName, this)
                    else -> errorHandler(this)
                }
            }
        }
    }

    override fun onDestroy() {
        // Clearing before super disposes every tracked subscription, so those streams stop
        // delivering results to this presenter; clear also leaves the container usable.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * This is a member extension, so it can only be called inside a presenter; a subscription that
     * is not tracked is not disposed by onDestroy.
     */
    fun Disposable.track() {
        disposables.add(this)
    }
}
