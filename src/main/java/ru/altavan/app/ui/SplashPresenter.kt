/*
 * Drives the splash screen's startup. It may first offer an app update. Otherwise it checks for a
 * stored refresh token and fetches a user token. When that token has a relevant scope, it loads
 * profile data and then main data before telling the view to move on. A missing refresh token, an
 * irrelevant scope, a failure fetching the token, or a 401/403 while loading the profile all end
 * in onUnauthorized. Every subscription is passed to the base presenter's track, and results reach
 * the screen only through viewState commands.
 */
package ru.altavan.app.ui

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParser

import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.subscribeBy

import java.net.HttpURLConnection.HTTP_BAD_GATEWAY
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_INTERNAL_ERROR
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

import moxy.InjectViewState

import org.json.JSONObject

import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.App
import ru.altavan.app.BreadcrumbException
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageRepositoryProvider
import ru.altavan.app.data.token.TokenManagerProvider
import ru.altavan.app.domain.MainDataInitializerInteractor
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.utils.JWTUtilsToken
import ru.altavan.app.utils.JwtUtils

import retrofit2.HttpException

@InjectViewState
class SplashPresenter(
    analyticService: AnalyticService
) : BasePresenter<SplashView>(analyticService) {
    /**
     * Stays null unless onVehicleScanned runs before fetchData succeeds; the value held at that
     * moment is what showNextScreen receives.
     */
    private var scannedVehicleNumber: String? = null
    /**
     * Makes the update dialog a one-time offer per presenter: once set, a later onStartLoading
     * call with the same old version skips the version check and goes on to the token path.
     */
    private var updateSuggested = false

    fun onStartLoading(appVersionCode: Int, forceUpdate: Boolean) {
        // Example: with appVersionCode 40 and a configured minimum of 42, the first call shows the
        // dialog and returns without touching tokens, while a second call proceeds as if the
        // version were acceptable.
        if (!updateSuggested && appVersionCode < ConfigRepositoryProvider.instance.getMinAppVersion()) {
            updateSuggested = true

            Log.d("LogAY", "Update suggestion ...")

            viewState.showAppUpdateSuggestionDialog()
        } else if (StorageRepositoryProvider.getInstance().getRefreshToken().isNullOrEmpty()) {
            // A null or empty refresh token means there is no session to renew, so the user goes
            // straight to the unauthorized flow.
            onUnauthorized()
        } else {
            Log.d("LogAY", "Get User Token ...")

            // forceUpdate is passed straight to getUserToken, and the addSchedulers extension sets
            // the threading before subscribing.
            val disposable = TokenManagerProvider.getInstance().getUserToken(forceUpdate)
                .addSchedulers()
                .subscribe(
                    {
                        // A token whose scope JwtUtils rejects is treated the same as having no
                        // login at all.
                        if (JwtUtils.isScopeRelevant(it)) {
                            val decodedTokenJson = Gson().toJson(JWTUtilsToken.decoded(it))
                            // The customer API base URL is taken from the decoded token payload
                            try {
                                // The decoded payload is serialized by Gson and read back as one
                                // JSON string, whose contents are then parsed as an object. If any
                                // of these steps throws, the URL is left as it was and profile
                                // loading still goes ahead.
                                val jsonElement = JsonParser().parse(decodedTokenJson)
                                val fieldValue = jsonElement.asString
                                val jsonObject = JSONObject(fieldValue)
                                // The key is looked up literally, dot included; a stored value H
                                // becomes H/api/.
                                App.CUSTOMER_API_URL = "${jsonObject["place.customerApiUrl"]}/api/"
                            } catch (e: Exception) {
                                e.stackTrace
                            }

                            Log.d("LogAY", "isScopeRelevant OK, to FetchProfile ...")
                            fetchProfile()
                        } else {
                            onUnauthorized()
                        }
                    },
                    {
                        // Any failure fetching the token, whatever its type, leads to the
                        // unauthorized flow rather than an error message.
                        onUnauthorized()
                    })

            disposable.track()
        }
    }

    /**
     * Runs only after a token with a relevant scope; main data is requested only from this
     * method's success branch, so the profile always loads first.
     */
    private fun fetchProfile() {
        Log.d("LogAY", "Fetch Profile ...")
        val disposable =
            MainDataInitializerInteractor()
                .initializeProfileData()
                .addSchedulers()
                .subscribe(
                    {
                        Log.d("LogAY", "Profile Fetched")

                        fetchData()
                    },
                    {
                        Log.d("LogAY", "Profile Fetched with Error $it")

                        // Maps one error to one view command; a ServerException or an HTTP 400
                        // whose message is null shows nothing at all.
                        val errorHandler: (Throwable) -> Unit = { throwable: Throwable ->
                            Log.d("LogAY", "error Handled $throwable")

                            when (throwable) {
                                is ServerException -> {
                                    throwable.message?.let { viewState.showError(it) }
                                }

                                is HttpException -> {
                                    when (throwable.code()) {
                                        HTTP_BAD_REQUEST -> throwable.message?.let { viewState.showError(it) }
                                        // 401 and 403 both drop the session through onUnauthorized
                                        // instead of showing an error.
                                        HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> onUnauthorized()
                                        HTTP_NOT_FOUND -> viewState.showNotFoundError()
                                        HTTP_BAD_GATEWAY -> viewState.showBadGatewayError()
                                        HTTP_INTERNAL_ERROR -> viewState.showInternalServerError()
                                        // 429, Too Many Requests in HTTP, reuses the bad gateway
                                        // screen; any unlisted HTTP code, such as 503, falls to
                                        // the network error.
                                        429 -> viewState.showBadGatewayError()
                                        else -> viewState.showNetworkError()
                                    }
                                }

                                else -> viewState.showUnknownError()
                            }
                        }

                        // Combined errors are unpacked so that each cause is handled on its own,
                        // which can issue several view commands for one failure, while
                        // BreadcrumbException entries are only logged. Example: a
                        // CompositeException holding a BreadcrumbException and an HTTP 404
                        // produces only showNotFoundError.
                        when (it) {
                            is CompositeException -> {
                                it.exceptions.forEach { rootError -> Log.d("LogAY", "RootError $rootError") }
                                it.exceptions.forEach { rootError -> if (rootError !is BreadcrumbException) errorHandler(rootError) }
                            }

                            else -> {
                                Log.d("LogAY", "RootError $it")

                                if (it !is BreadcrumbException) errorHandler(it)
                            }
                        }
                    }
                )

        disposable.track()
    }

    /**
     * intentExtra false logs the launch as direct and true as push notification. The first-start
     * flag is cleared after the install event, so every later launch logs a session start instead.
     */
    fun logLaunchApp(intentExtra: Boolean) {
        val action = if (!intentExtra) "direct" else "push notification"
        if (StorageRepositoryImpl.isFirstStart()) {
            AmplitudeLogger.appInstallLog(action)
            StorageRepositoryImpl.firstStart(false)
        } else {
            AmplitudeLogger.appSessionStartLog(action)
        }
    }

    /**
     * Errors here go to the base presenter's handleError, not through the status-code mapping used
     * for profile errors.
     */
    private fun fetchData() {
        MainDataInitializerInteractor()
            .initializeMainData()
            .addSchedulers()
            .subscribe(
                {
                    Log.d("LogAY", "Other Data Fetched")

                    viewState.showNextScreen(scannedVehicleNumber)
                },
                ::handleError
            ).also { it.track() }
    }

    fun onVehicleScanned(vehicleNumber: String){
        scannedVehicleNumber = vehicleNumber
    }

    /**
     * Stored data is cleared before the no-auth data is requested, and the unauthorized screen is
     * shown whether that request succeeds or fails.
     */
    internal fun onUnauthorized(){
        StorageRepositoryImpl.clearAll()

        MainDataInitializerInteractor()
            .initNoAuthInitialData()
            .addSchedulers()
            .subscribeBy(
                onError = {
                    viewState.showUnauthorizedNextScreen()
                },
                onSuccess = {
                    viewState.showUnauthorizedNextScreen()
                }
            ).also { it.track() }
    }
}
