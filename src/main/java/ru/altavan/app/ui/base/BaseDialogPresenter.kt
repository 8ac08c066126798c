/*
 * Turns failures from presenter work into BaseDialogView calls. HTTP status codes, ServerException
 * and any other error each pick different view methods, and some cases also log to Crashlytics. A
 * CompositeException is unpacked and each inner error is handled on its own. A BreadcrumbException
 * is only logged and never shown. handleError is open, so subclasses may replace this mapping.
 */
package ru.altavan.app.ui.base

import io.reactivex.exceptions.CompositeException
import moxy.MvpPresenter
import retrofit2.HttpException
import ru.altavan.app.BreadcrumbException
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.logToCrashlytics

abstract class BaseDialogPresenter<View : BaseDialogView> : MvpPresenter<View>() {

    open fun handleError(rootError: Throwable) {
        // Handles one non-composite error; the outer when decides which errors reach this handler.
        val errorHandler: (Throwable) -> Unit = { error ->
            when (error) {
                is HttpException -> {
                    // Any status not listed below, for example 503, falls to showNetworkError.
                    when (error.code()) {
                        401 -> viewState.showAuthorizationError()
                        403 -> viewState.showAuthorizationError()
                        // For 404 and 429 a fixed text is shown, but only when the exception has a
                        // message; the message itself is not used.
                        404 -> {
                            if (error.message != null) {
                                viewState.showError("Ресурс не найден")
                            }
                        }
                        429 -> {
                            error.logToCrashlytics("429 Internal Server Error", javaClass.simpleName)

                            if (error.message != null) {
                                viewState.showError("Повторите запрос позже")
                            }
                        }
                        // For 500 and 502 the alert and the toast can both appear, because each
                        // case calls two view methods.
                        500 -> {
                            error.logToCrashlytics("500 Internal Server Error", javaClass.simpleName)

                            viewState.showInternalServerError()

                            if (error.message != null) {
                                viewState.showError("Сервер временно не доступен. + Отправить данные в тг")
                            }
                        }
                        502 -> {
                            viewState.showBadGatewayError()

                            if (error.message != null) {
                                viewState.showError("Сервер временно не доступен. Повторите запрос позднее. + Кнопка обновить")
                            }
                        }
                        // A 400 shows the exception's own message text unchanged.
                        400 -> {
                            val errorMessage = error.message
                            if (errorMessage != null) {
                                viewState.showError(errorMessage)
                            }
                        }
                        else -> viewState.showNetworkError()
                    }
                }

                is ServerException -> {
                    // ServerException text goes to the view directly; a null message shows
                    // nothing.
                    val errorMessage = error.message
                    if (errorMessage != null) {
                        viewState.showError(errorMessage)
                    }
                }
                else -> {
                    // Logged with the presenter's class name as tag, then reported as unknown.
                    error.logToCrashlytics(tag = javaClass.simpleName)

                    viewState.showUnknownError()
                }
            }
        }

        when (rootError) {
            is CompositeException -> {
                // Each inner error is handled in turn, so one composite can cause several
                // reactions. For example, an HttpException with code 401 plus a plain
                // IllegalStateException gives both the login redirect and an unknown-error toast.
                rootError.exceptions.forEach { throwable ->
                    when (throwable) {
                        is BreadcrumbException -> {
                            throwable.logToCrashlytics("BreadcrumbException", javaClass.simpleName)
                        }
                        else -> {
                            errorHandler(throwable)
                        }
                    }
                }
            }

            is BreadcrumbException -> {
                rootError.logToCrashlytics("BreadcrumbException", javaClass.simpleName)
            }

            else -> errorHandler(rootError)
        }
    }

}
