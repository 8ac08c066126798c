/*
 * Forwards the GPS provider's on/off state to one optional listener whenever a location-providers
 * broadcast arrives. initGpsListener attaches the listener and unbindGpsListener detaches it.
 * Broadcasts received while no listener is set are ignored.
 */
package ru.altavan.app.broadcast_receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

class GpsSwitchStateReceiver : BroadcastReceiver() {

    private var gpsReceiver: GpsReceiveListener? = null

    fun initGpsListener(receiver: GpsReceiveListener) {
        gpsReceiver = receiver
    }
    fun unbindGpsListener() {
        gpsReceiver = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The pattern has to match the whole action string, and other actions are ignored.
        if (action != null && Regex("android.location.PROVIDERS_CHANGED").matches(action)) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // Reports only the GPS provider. Other location providers do not affect the value.
            gpsReceiver?.onStateChanged(isGpsOn)
        }
    }

    interface GpsReceiveListener {
        fun onStateChanged(state: Boolean)
    }
}
