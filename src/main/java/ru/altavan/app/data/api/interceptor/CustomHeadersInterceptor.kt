/*
 * Interceptor that adds four headers to every request. These are an Environment-Info description
 * of OS level, app version and device, a trace id from TraceIdUtil, and two AppsFlyer ids read
 * from StorageRepositoryImpl. Before building the request it copies the AppsFlyer advertiserId
 * property into storage when that property is non-null. That way the advertising-id header sent
 * with this same request already carries it. The request is logged as it was before the headers
 * were added.
 */
package ru.altavan.app.data.api.interceptor

import android.os.Build
import android.util.Log

import com.appsflyer.AppsFlyerProperties

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.utils.TraceIdUtil

class CustomHeadersInterceptor : Interceptor {

    private val environmentInfo = EnvironmentInfo(
        Build.VERSION.SDK_INT,
        "0.62.1 (230)",
        "${Build.MANUFACTURER} ${Build.MODEL}",
        "Android"
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // A null advertiserId leaves any previously stored advertising id in place.
        if(AppsFlyerProperties.getInstance().getString("advertiserId") != null) {
            StorageRepositoryImpl.setAdvertisingId(AppsFlyerProperties.getInstance()
                .getString("advertiserId"))
        }


        val request: Request = originalRequest.newBuilder()
            .addHeader(
                "Environment-Info",
                environmentInfo.toString()
            )
            .addHeader(HEADER_TRACE_ID, TraceIdUtil.TRACE_ID)
            .addHeader(HEADER_APPS_FLAYER_ID, StorageRepositoryImpl.getAppsFlayerId().toString())
            .addHeader(HEADER_APPS_FLAYER_ADV_ID, StorageRepositoryImpl.getAdvertisingId().toString())
            .build()

        Log.d("LogAY", "Request $originalRequest")

        return chain.proceed(request)
    }

    data class EnvironmentInfo(
        val osVersion: Int,
        val appVersion: String,
        val device: String,
        val platform: String,
    ) {
        /**
         * This reads Build values and the version literal directly rather than the constructor
         * fields, so changing the arguments passed to EnvironmentInfo does not change the header
         * text.
         */
        override fun toString(): String  = "platform: Android, " +
                "osVersion: ${Build.VERSION.SDK_INT}, " +
                "appVersion: 0.62.1 (230), " +
                "device: ${Build.MANUFACTURER} ${Build.MODEL}"
    }

    companion object {
        const val HEADER_TRACE_ID = "TraceId"
        const val HEADER_APPS_FLAYER_ID = "X-AppsFlyer-Id"
        const val HEADER_APPS_FLAYER_ADV_ID = "X-AppsFlyer-Advertising-Id"

    }
}
