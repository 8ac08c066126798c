/*
 * Defines analytics reporting: user identity, named UI events and non-fatal errors. The enum fixes
 * each event name sent.
 */
package ru.altavan.app.data.repository

import ru.altavan.app.data.api.model.ProfileResponse

interface AnalyticService {

    fun setupUserProperties(profile: ProfileResponse)

    fun logEvent(event: Event)

    /**
     * The error has no default, so callers that omit message or tag must pass it by name.
     */
    fun logError(message: String = "Unknown error", tag: String = "Untagged", error: Throwable)

    enum class Event(val eventId: String) {
        ActivateFromVehiclePanel("bikepanel_btn_activation"),
        ScanQr("map_btn_scan"),
        ActivateVehicle("numberbike_btn_activation"),
        BookFromVehiclePanel("bikepanel_btn_booking")
    }
}
