/*
 * Builds analytics events and sends them to Amplitude. Each public method maps one app occurrence
 * to a fixed event name and a JSON property object. Properties are gathered as key/value pairs,
 * turned into a JSONObject by setEventProperty, and sent with the event name through logAmplitude.
 * Events without properties send an empty JSONObject. The only mutable state is lastTimeMapShown,
 * which throttles the map-screen event. The default Amplitude instance these calls use is
 * initialized in App.onCreate.
 */
package ru.altavan.app

import com.amplitude.api.Amplitude
import org.json.JSONException
import org.json.JSONObject

/**
 * Класс для отправки логов в аналитику
 */
object AmplitudeLogger {
    /**
     * Property keys shared across events; for example, Type carries the vehicle type in the
     * detail, activation, rental and ride events, and Error Type carries the failure text in every
     * fail event.
     */
    private val EP_NAME_TYPE: String = "Type"
    private val EP_NAME_LAUNCH: String = "Launch"
    private val EP_NAME_SOURCE: String = "Source"
    private val EP_NAME_RESULT: String = "Result"
    private val EP_NAME_AUTH: String = "Auth"
    private val EP_NAME_PAYMENT_METHOD: String = "Payment method"
    private val EP_NAME_BOOKING: String = "Booking"
    private val EP_NAME_ORDERS: String = "Orders"
    private val EP_NAME_TARIFF: String = "Tariff"
    private val EP_NAME_ERROR_TYPE: String = "Error Type"

    //Названия событий аналитики
    private val APP_INSTALL: String = "App Install"
    private val APP_OPEN: String = "App Open"
    private val APP_CLOSE: String = "App Close"
    private val PERMISSION_GPS_SHOW: String = "Permission GPS Shown"
    private val PERMISSION_GPS_SELECTED: String = "Permission GPS Selected"
    private val PERMISSION_CAMERA_SHOW: String = "Permission Camera Shown"
    private val PERMISSION_CAMERA_SELECTED: String = "Permission Camera Selected"
    private val PERMISSION_MICROPHONE_SHOW: String = "Permission Microphone Shown"
    private val PERMISSION_MICROPHONE_SELECTED: String = "Permission Microphone Selected"
    private val PERMISSION_PHOTO_LIBRARY_SHOW: String = "Permission Photo library Shown"
    private val PERMISSION_PHOTO_LIBRARY_SELECTED: String = "Permission Photo library Selected"
    private val MAP_SCREEN_SHOW: String = "Map Screen Shown"
    private val LOGOUT_SUCCESS: String = "Logout Success"
    private val LOGIN_SUCCESS: String = "Login Success"
    private val LOGIN_FAIL: String = "Login Fail"
    private val VIEW_LOGIN_SCREEN: String = "View Login Screen"
    private val VIEW_PHONE_SCREEN: String = "View Phone Screen"
    private val VIEW_BINDING_SCREEN: String = "View Binding Screen"
    private val BINDING_SUCCESS: String = "Binding Success"
    private val BINDING_FAIL: String = "Binding Fail"
    private val MAP_TRANSPORT_SHOW: String = "Map Transport Detail Shown"
    private val CLICK_SCAN_BUTTON: String = "Click Scan Button"
    private val SCANNER_SHOWN: String = "Scaner Shown"
    private val VIEW_ACTIVATION_TRANSPORT_SCREEN: String = "View Activation Transport Screen"
    private val RENTAL_SUCCESS: String = "Rental Success"
    private val RENTAL_FAIL: String = "Rental Fail"
    private val RIDE_SUCCESS: String = "Ride Success"
    private val RIDE_FAIL: String = "Ride Fail"

    //Значение событий аналитики
    const val EP_VALUES_ENABLE: String = "enable"
    const val EP_VALUES_DISABLE: String = "disable"
    const val EP_VALUES_BIKE: String = "bike"
    const val EP_VALUES_SCOOTER: String = "scooter"
    const val EP_VALUES_DIRECT: String = "direct"
    const val EP_VALUES_PUSH_NOTIFICATION: String = "push notification"
    private val EP_VALUES_INSTALL: String = "install"
    private val EP_VALUES_SESSION_START: String = "session start"
    /**
     * 30 × 60 × 1000 ms; the Int is widened to Long when compared against the time difference in
     * mapScreenShowLog.
     */
    private val THIRTY_MINUTES_IN_MS = 1800000
    //Время последнего открытия карты
    private var lastTimeMapShown: Long = 0

    //Устанавливает значение события
    private fun setEventProperty(propertyEvents: ArrayList<Pair<String, Any>>): JSONObject {
        var firebaseLogEvent = JSONObject()
        try {
            for (pair in propertyEvents) {
                firebaseLogEvent.put(pair.first, pair.second)
            }
        } catch (e: JSONException) {
            e.stackTrace
        }
        return firebaseLogEvent
    }

    private fun logAmplitude(event: String, eventProperties: JSONObject) {
        // Uses Amplitude's default instance, the one App.onCreate initializes with the stored
        // profile id as user id.
        Amplitude.getInstance().logEvent(event, eventProperties)
    }

    /**
     * All four permission Selected events share this shape, e.g.
     * gpsPermissionSelectedLog(EP_VALUES_ENABLE) sends {"Result":"enable"}.
     */
    private fun permissionsLog(event: String, state: String) {
        logAmplitude(
            event,
            setEventProperty(
                arrayListOf(
                    Pair(EP_NAME_RESULT, state)
                )
            )
        )
    }

    fun appInstallLog(source: String) {
        // An install sends two events in this order: App Install without properties, then App Open
        // with Launch=install, so an install also counts as an open.
        logAmplitude(APP_INSTALL, JSONObject())
        logAmplitude(
            APP_OPEN,
            setEventProperty(
                arrayListOf(
                    Pair(EP_NAME_LAUNCH, EP_VALUES_INSTALL),
                    Pair(EP_NAME_SOURCE, source)
                )
            )
        )
    }

    fun appSessionStartLog(source: String) {
        // A later launch sends only App Open, with Launch=session start and the caller's source.
        logAmplitude(
            APP_OPEN,
            setEventProperty(
                arrayListOf(
                    Pair(EP_NAME_LAUNCH, EP_VALUES_SESSION_START),
                    Pair(EP_NAME_SOURCE, source)
                )
            )
        )
    }

    fun appCloseLog() {
        logAmplitude(APP_CLOSE, JSONObject())
    }

    fun gpsPermissionLog() {
        logAmplitude(PERMISSION_GPS_SHOW, JSONObject())
    }

    fun gpsPermissionSelectedLog(state: String) {
        permissionsLog(PERMISSION_GPS_SELECTED, state)
    }

    fun cameraPermissionLog() {
        logAmplitude(PERMISSION_CAMERA_SHOW, JSONObject())
    }

    fun cameraPermissionSelectedLog(state: String) {
        permissionsLog(PERMISSION_CAMERA_SELECTED, state)
    }

    fun microphonePermissionLog() {
        logAmplitude(PERMISSION_MICROPHONE_SHOW, JSONObject())
    }

    fun microphonePermissionSelectedLog(state: String) {
        permissionsLog(PERMISSION_MICROPHONE_SELECTED, state)
    }

    fun storagePermissionLog() {
        logAmplitude(PERMISSION_PHOTO_LIBRARY_SHOW, JSONObject())
    }

    fun storagePermissionSelectedLog(state: String) {
        permissionsLog(PERMISSION_PHOTO_LIBRARY_SELECTED, state)
    }

    fun viewLoginScreenLog() {
        logAmplitude(VIEW_LOGIN_SCREEN, JSONObject())
    }

    fun viewPhoneScreenLog() {
        logAmplitude(VIEW_PHONE_SCREEN, JSONObject())
    }

    fun successLoginLog() {
        logAmplitude(LOGIN_SUCCESS, JSONObject())
    }

    fun failLoginLog(message: String) {
        // The caller's message is sent under Error Type.
        logAmplitude(LOGIN_FAIL, setEventProperty(arrayListOf(Pair(EP_NAME_ERROR_TYPE, message))))
    }

    fun logoutLog() {
        logAmplitude(LOGOUT_SUCCESS, JSONObject())
    }

    fun mapScreenShowLog(isAuth: Boolean) {
        // The event is sent at most once per 30 minutes: with a send at time t, a call at t+20 min
        // is skipped and a call at t+31 min sends. The timestamp changes only when an event is
        // sent, so the window runs from the last sent event, not the last call.
        if (System.currentTimeMillis() - lastTimeMapShown >= THIRTY_MINUTES_IN_MS) {
            logAmplitude(MAP_SCREEN_SHOW, setEventProperty(arrayListOf(Pair(EP_NAME_AUTH, isAuth))))
            lastTimeMapShown = System.currentTimeMillis()
        }
    }

    fun screenAddCardLog() {
        logAmplitude(VIEW_BINDING_SCREEN, JSONObject())
    }

    fun bindingCardSuccessLog(typeCard: String) {
        logAmplitude(
            BINDING_SUCCESS,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_PAYMENT_METHOD,
                        typeCard
                    )
                )
            )
        )
    }

    fun bindingCardFailLog(typeCard: String, error: String) {
        // Uses the same Payment method key as bindingCardSuccessLog, plus Error Type for the error
        // text.
        logAmplitude(
            BINDING_FAIL,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_PAYMENT_METHOD,
                        typeCard
                    ), Pair(EP_NAME_ERROR_TYPE, error)
                )
            )
        )
    }

    fun openVehicleDetailsLog(typeVehicle: String) {
        logAmplitude(
            MAP_TRANSPORT_SHOW,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_TYPE,
                        typeVehicle
                    )
                )
            )
        )
    }

    fun clickScanLog(countBooking: Int, countOrders: Int, source: String) {
        // The counts are sent as JSON numbers, e.g. countBooking 1 and countOrders 0 give Booking
        // 1 and Orders 0, alongside the Source string.
        logAmplitude(
            CLICK_SCAN_BUTTON,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_BOOKING,
                        countBooking
                    ), Pair(EP_NAME_ORDERS, countOrders), Pair(EP_NAME_SOURCE, source)
                )
            )
        )
    }

    fun screenScannerLog(source: String) {
        logAmplitude(
            SCANNER_SHOWN,
            setEventProperty(
                arrayListOf(
                    Pair(EP_NAME_SOURCE, source)
                )
            )
        )
    }

    fun screenActivationVehicleLog(typeVehicle: String, number: String) {
        // The number argument is sent under the Tariff key, next to the vehicle Type.
        logAmplitude(
            VIEW_ACTIVATION_TRANSPORT_SCREEN,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_TYPE,
                        typeVehicle
                    ), Pair(EP_NAME_TARIFF, number)
                )
            )
        )
    }


    fun rentalSuccessLog(typeVehicle: String) {
        logAmplitude(
            RENTAL_SUCCESS,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_TYPE,
                        typeVehicle
                    )
                )
            )
        )
    }

    fun rentalFailLog(typeVehicle: String, error: String) {
        logAmplitude(
            RENTAL_FAIL,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_TYPE,
                        typeVehicle
                    ), Pair(EP_NAME_ERROR_TYPE, error)
                )
            )
        )
    }

    fun rideSuccessLog(typeVehicle: String, zone: String) {
        // The zone argument is sent under the Tariff key, the same key screenActivationVehicleLog
        // uses.
        logAmplitude(
            RIDE_SUCCESS,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_TYPE,
                        typeVehicle
                    ), Pair(EP_NAME_TARIFF, zone)
                )
            )
        )
    }

    fun rideFailLog(typeVehicle: String, error: String) {
        logAmplitude(
            RIDE_FAIL,
            setEventProperty(
                arrayListOf(
                    Pair(
                        EP_NAME_TYPE,
                        typeVehicle
                    ), Pair(EP_NAME_ERROR_TYPE, error)
                )
            )
        )
    }

}
