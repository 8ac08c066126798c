/*
 * Creates Retrofit service instances for the backend APIs and caches them, so every service shares
 * one OkHttp client and one Gson setup. getRetrofit looks up the base URL for the requested
 * service class, builds a Retrofit for that URL on a shared builder and stores the result under a
 * key of URL and class name. Requests pass through logging, error handling, custom header and auth
 * interceptors, and a 401 on an authorized request is retried with a token from
 * TokenManagerProvider. All lookups and builds run under one lock.
 */
package ru.altavan.app.data.api

import android.util.Log

import com.google.gson.GsonBuilder

import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.addLogging
import ru.altavan.app.registerTypeAdapters
import ru.altavan.app.data.api.interceptor.AuthInterceptor
import ru.altavan.app.data.api.interceptor.CustomHeadersInterceptor
import ru.altavan.app.data.api.interceptor.ErrorHandlingInterceptor
import ru.altavan.app.data.api.service.BikesharingAuthService
import ru.altavan.app.data.api.service.BikesharingBikeService
import ru.altavan.app.data.api.service.BikesharingDriverLockService
import ru.altavan.app.data.api.service.BikesharingImportantNewsService
import ru.altavan.app.data.api.service.BikesharingLocationService
import ru.altavan.app.data.api.service.BikesharingLogService
import ru.altavan.app.data.api.service.BikesharingNinebotService
import ru.altavan.app.data.api.service.BikesharingOfoLockService
import ru.altavan.app.data.api.service.BikesharingOrderingService
import ru.altavan.app.data.api.service.BikesharingPaymentService
import ru.altavan.app.data.api.service.BikesharingProfileService
import ru.altavan.app.data.api.service.BikesharingPushNotificationService
import ru.altavan.app.data.api.service.BikesharingScooterOrderingService
import ru.altavan.app.data.api.service.BikesharingVehicleDamagesService
import ru.altavan.app.data.api.service.BikesharingWalletService
import ru.altavan.app.data.token.TokenManagerProvider

/**
 * Builds Retrofit services over one shared OkHttp client, caching one instance per service and base URL.
 */
object ApiFactory {

    /**
     * Keyed by base URL and service class; guarded by lock.
     */
    private val urlToService = hashMapOf<String, Any>()
    /**
     * Guards both the cache map and the shared Retrofit.Builder, whose baseUrl call changes its
     * state for every build.
     */
    private val lock = Any()

    /**
     * Created on first use; application interceptors run in the order added, so the first one logs
     * the response after the error-handling, header and auth interceptors have handled it. The
     * 120-second timeouts apply to connect, write and read separately.
     */
    private val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val response : Response = chain.proceed(chain.request())

                    Log.d("LogAY", "Response $response}")
                    response
                }
                .addInterceptor(ErrorHandlingInterceptor())
                .addInterceptor(CustomHeadersInterceptor())
                .addInterceptor(AuthInterceptor())
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .authenticator { route, response ->
                    // Retry with a fresh token only if the failed request was authorized
                    response.request().header("Authorization")?.let {
                        try {
                            // blockingGet holds the OkHttp calling thread until the token source
                            // emits; any exception becomes null, which tells OkHttp to stop and
                            // hand back the 401 response.
                            val token = TokenManagerProvider.getInstance().getUserToken().blockingGet()
                            // Accept-Language is rebuilt from the default locale with underscores
                            // turned into hyphens, so en_US becomes en-US.
                            response.request().newBuilder()
                                    .header("Authorization", "Bearer " + token)
                                    .header("Accept-Language", Locale.getDefault().toString().replace("_", "-"))
                                    .build()
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                .addLogging()
                .build()
    }

    /**
     * The RxJava adapter subscribes calls on the io scheduler, so callers need not choose one; the
     * date pattern expects a zone offset without a colon, such as +0300. The builder is shared and
     * gets a new base URL per build, which is why builds happen under the lock.
     */
    private val retrofitBuilder: Retrofit.Builder by lazy {
        val rxAdapter = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())

        val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapters()
                .create()

        Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(rxAdapter)
                .client(okHttp)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getRetrofit(retrofitClass : Class<T>) : T {
        // The URL table is rebuilt from string resources on every call, inside the lock.
        synchronized(lock) {
            // Most URLs are server_prefix plus a per-service path; the news service uses its own
            // string alone, and the profile and wallet services switch to App.CUSTOMER_API_URL
            // whenever it is not empty.
            val baseUrl = mapOf(
                    Pair<Class<*>, String>(BikesharingAuthService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.auth_api_url)),
                    Pair<Class<*>, String>(BikesharingLocationService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.location_api_url)),
                    Pair<Class<*>, String>(BikesharingBikeService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.bike_api_url)),
                    Pair<Class<*>, String>(BikesharingOrderingService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.orders_api_url)),
                    Pair<Class<*>, String>(BikesharingPaymentService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.payments_api_url)),
                    (if (App.CUSTOMER_API_URL == "") Pair<Class<*>, String>(BikesharingProfileService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.customers_api_url)) else Pair<Class<*>, String>(BikesharingProfileService::class.java, App.CUSTOMER_API_URL)),
                    (if (App.CUSTOMER_API_URL == "") Pair<Class<*>, String>(BikesharingWalletService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.customers_api_url)) else Pair<Class<*>, String>(BikesharingWalletService::class.java, App.CUSTOMER_API_URL)),
                    Pair<Class<*>, String>(BikesharingDriverLockService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.driver_lock_api_url)),
                    Pair<Class<*>, String>(BikesharingVehicleDamagesService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.bike_damages_url)),
                    Pair<Class<*>, String>(BikesharingPushNotificationService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.push_notification_url)),
                    Pair<Class<*>, String>(BikesharingLogService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.logs_url)),
                    Pair<Class<*>, String>(BikesharingScooterOrderingService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.scooter_ordering_url)),
                    Pair<Class<*>, String>(BikesharingOfoLockService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.ofo_lock_url)),
                    Pair<Class<*>, String>(BikesharingNinebotService::class.java, App.context.getString(R.string.server_prefix) + App.context.getString(R.string.ninebot_url)),
                    Pair<Class<*>, String>(BikesharingImportantNewsService::class.java, App.context.getString(R.string.important_new_url)))

            // A class missing from this table makes the !! throw NullPointerException.
            val url = baseUrl[retrofitClass]!!
            // The key is the URL, a space and the fully qualified class name, so the same class
            // under a changed URL gets a new instance.
            val key = url + " " + retrofitClass.name
            var api = urlToService[key]
            if (api == null) {
                // Each class is created and cached separately, even when classes share a URL.
                api = retrofitBuilder.baseUrl(url).build().create(retrofitClass) as Any
                // Stored only after a successful create; if Retrofit rejects the URL or the
                // interface, the exception propagates and nothing is cached.
                urlToService[key] = api
            }
            // The unchecked cast holds because each key contains the class name, so a cached value
            // was created for that same class.
            return api as T
        }
    }
}
