/*
 * Sets up process-wide services when the application is created. The companion exposes the App
 * instance, context and formatters to the rest of the program. Those lateinit fields are set only
 * in onCreate, so reading them earlier throws UninitializedPropertyAccessException. onCreate then
 * starts crash reporting, the Facebook event logger and Hawk storage, sets the BLE log level,
 * installs an RxJava error handler, and starts AppsFlyer and Amplitude. App passes itself as the
 * LifecycleDelegate to AppLifecycleHandler, and a background call from it logs App Close through
 * AmplitudeLogger.
 */
package ru.altavan.app

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.orhanobut.hawk.Hawk
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleException
import com.polidea.rxandroidble2.internal.RxBleLog
import io.fabric.sdk.android.Fabric
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.random.Random
import ru.altavan.app.broadcast_receiver.ConnectivityReceiver
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.utils.TraceIdUtil

open class App : Application(), LifecycleDelegate {

    companion object {

        lateinit var mInstance: App
        lateinit var context: Context

        lateinit var appEventsLogger: AppEventsLogger

        /**
         * The getter is synchronized and returns the mInstance set in onCreate.
         */
        @get:Synchronized
        val instance: App
            get() = mInstance

        lateinit var dateFormat: DateFormat
        lateinit var timeFormat: DateFormat

        lateinit var decimalFormat: DecimalFormat

        var phoneForSupportMessage: String = ""

        /**
         * Generated once, when the companion is first initialized, and constant for the rest of
         * the process.
         */
        val TRACE_ID = randomTraceId()
        var CUSTOMER_API_URL = ""

        private fun randomTraceId(): String {
            // 10 random characters from a 36-character set of digits and uppercase letters, giving
            // 36^10 possible IDs.
            val allowedChars = ('0'..'9') + ('A'..'Z')
            return (1..10).map { allowedChars.random() }.joinToString("")
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes from secondary dex files can load during onCreate.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        mInstance = this
        context = this

        dateFormat = android.text.format.DateFormat.getDateFormat(context)
        timeFormat = android.text.format.DateFormat.getTimeFormat(context)

        Fabric.with(context, Crashlytics())
        Crashlytics.setString("TraceId", TraceIdUtil.TRACE_ID)

        decimalFormat = NumberFormat.getInstance(Locale.getDefault()) as DecimalFormat

        appEventsLogger = AppEventsLogger.newLogger(applicationContext)

        // The same handler is registered for both activity lifecycle and component callbacks.
        registerLifecycleHandler(AppLifecycleHandler(this))

        // Hawk is built before the storage calls that follow, including the profile read for the
        // Amplitude user id.
        Hawk.init(this).build()
        StorageRepositoryImpl.setNeedShowOnStartNews(true)

        RxBleClient.setLogLevel(RxBleLog.INFO)

        // Once a handler is set, RxJava passes errors here instead of rethrowing them.
        // Undeliverable errors are written to the debug log first. Programming errors are passed
        // to the thread's uncaught exception handler; other errors do not end the process.
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException) {
                Log.d("LogAY","***** UndeliverableException ${e.message} ${e.cause}" +  " *****")
                // Example: an UndeliverableException whose cause is a SocketTimeoutException is
                // logged and then dropped. If its cause is an IllegalStateException, it reaches
                // the checks below.
                val cause = e.cause
                if ((cause is SSLException))
                    return@setErrorHandler
                else if(cause is SocketTimeoutException)
                    return@setErrorHandler
                else if(cause is ConnectException)
                    return@setErrorHandler
                else if(cause is SocketException)
                    return@setErrorHandler
                else if(cause is BleException)
                    return@setErrorHandler
                else if(cause is EOFException)
                    return@setErrorHandler
            }
            // Unwraps the wrapper types so the type check looks at the real cause; a wrapper with
            // a null cause is checked as itself.
            val error = if (e is UndeliverableException || e is OnErrorNotImplementedException) e.cause ?: e else e
            if (error is NullPointerException || error is IllegalArgumentException || error is IllegalStateException) {
                // The original e, not the unwrapped error, is handed on; if the thread has no
                // uncaught exception handler, nothing happens.
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), e)
            }
        }

        AppsFlyerLib.getInstance().init(
            "",
            object : AppsFlyerConversionListener {

                override fun onInstallConversionDataLoaded(p0: MutableMap<String, String>?) {
                }

                override fun onInstallConversionFailure(p0: String?) {
                }

                override fun onAppOpenAttribution(p0: MutableMap<String, String>?) {
                }

                override fun onAttributionFailure(p0: String?) {
                }
            },
            applicationContext
        )
        AppsFlyerLib.getInstance().startTracking(this)

        val profile = StorageSplashRepositoryHawkImpl.getProfile()
        // A null or empty profile id becomes null, so Amplitude starts without a user id.
        val userId = profile?.id.takeUnless { it.isNullOrEmpty() }
        Amplitude.getInstance()
            .initialize(this, "YOUR_AMPLITUDE_API_KEY",userId)
            .enableForegroundTracking(this)

    }

    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        // ConnectivityReceiver keeps a single static listener, so this replaces any listener set
        // before.
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    fun removeConnectivityListener() {
        ConnectivityReceiver.connectivityReceiverListener = null
    }

    private fun registerLifecycleHandler(lifeCycleHandler: AppLifecycleHandler) {
        registerActivityLifecycleCallbacks(lifeCycleHandler)
        registerComponentCallbacks(lifeCycleHandler)
    }

    override fun onAppBackgrounded() {
        AmplitudeLogger.appCloseLog()
    }

    override fun onAppForegrounded() {

    }
}
