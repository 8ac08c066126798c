/*
 * Reports whether the device has a Wi-Fi or cellular network, both on demand and through
 * connectivity broadcasts. The companion's isConnected can be read from anywhere; the receiver
 * runs the same check with the broadcast's context. The receiver forwards a result only when it
 * differs from the last one it forwarded, and only to the single listener held in the companion,
 * so that listener must be set before broadcasts arrive.
 */
package ru.altavan.app.broadcast_receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import ru.altavan.app.App

class ConnectivityReceiver : BroadcastReceiver() {

    companion object {
        /**
         * A single listener shared by every receiver instance; setting a new one replaces the
         * previous one.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null

        /**
         * Uses the application context, so it works without a receiver instance; App.instance
         * must already be set, or reading it throws.
         */
        val isConnected: Boolean
            get() {
                val manager = App.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // From API 23 on, connected means the active network has Wi-Fi or cellular
                // transport, so an active network with only other transports reports false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = manager.activeNetwork
                    if (network != null) {
                        val networkCapabilities =
                            manager.getNetworkCapabilities(network)
                        return networkCapabilities != null && (networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI
                        ) ||
                                networkCapabilities.hasTransport(
                                    NetworkCapabilities.TRANSPORT_CELLULAR
                                ))
                    }
                    return false
                } else {
                    val activeNetwork = manager.activeNetworkInfo
                    // On older APIs a network that is still connecting also counts as connected.
                    return activeNetwork?.isConnectedOrConnecting ?: false
                }
            }
    }

    /**
     * Starts false, so a first broadcast that reports no connection does not reach the listener.
     * It is only updated when a listener is present, so changes received while no listener is set
     * are not recorded.
     */
    var isLastState = false

    override fun onReceive(context: Context, arg1: Intent) {
        val isConnected = checkNetworkState(context)
        // For example, broadcasts that report true, true, false call the listener with true and
        // then false, and skip the repeated true.
        if (connectivityReceiverListener != null && isLastState != isConnected) {
            connectivityReceiverListener!!.onNetworkConnectionChanged(isConnected)
            isLastState = isConnected
        }
    }

    /**
     * Uses the same rules as isConnected, but gets the ConnectivityManager from the broadcast's
     * context rather than App.instance.
     */
    private fun checkNetworkState(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager.activeNetwork
            if (network != null) {
                val networkCapabilities =
                    manager.getNetworkCapabilities(network)
                return (networkCapabilities != null && (networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) ||
                        networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        )))
            }
            return false
        } else {
            val activeNetwork = manager.activeNetworkInfo
            return activeNetwork?.isConnectedOrConnecting ?: false
        }
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }
}
