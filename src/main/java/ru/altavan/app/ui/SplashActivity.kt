/*
 * Shows the launch screen: it loops an intro video on a TextureView, requires fine location
 * permission and an enabled GPS provider before loading goes on, and implements the SplashView
 * callbacks that open the map or offer an app update. Loading starts in onCreate through
 * checkPermission. If permission is missing, the screenLocation panel's button drives
 * requestLocationPermission, and the permission result runs checkPermission again. continueLoad
 * registers a connectivity receiver that onPause unregisters and onResume re-registers, with
 * receiverRegistered tracking that state. Deep-link data and intent extras choose the vehicle
 * number given to the presenter and any screen opened on top of the map.
 */
package ru.altavan.app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.provider.Settings
import android.view.Surface
import android.view.TextureView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton

import com.appsflyer.AppsFlyerLib

import kotlinx.android.synthetic.main.activity_splash.*

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

import ru.altavan.app.R
import ru.altavan.app.broadcast_receiver.ConnectivityReceiver
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.main.alarmMode.AlarmModeActivity
import ru.altavan.app.ui.main.alarmMode.AlarmPaymentActivity
import ru.altavan.app.ui.main.map.MapActivity
import ru.altavan.app.ui.main.userRequests.userAppeal.UserAppealActivity
import ru.altavan.app.utils.PERMISSIONS_REQUEST_CODE_LOCATION
import ru.altavan.app.utils.PermissionUtils
import ru.altavan.app.utils.TraceIdUtil
import ru.altavan.app.utils.gone
import ru.altavan.app.utils.show

class SplashActivity : BaseActivity(), SplashView {
    /**
     * Filled in by the Moxy binder, which obtains the instance from providePresenter.
     */
    @InjectPresenter
    lateinit var presenter: SplashPresenter
    /**
     * Stays null until continueLoad creates it, so onResume registers nothing before permission is
     * granted.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null
    var locationManager: LocationManager? = null
    private var alertNoGps: AlertDialog? = null
    /**
     * The player and the Surface wrapping the TextureView's texture are released together in
     * destroyIntroVideo.
     */
    private var introMediaPlayer: MediaPlayer? = null
    private var introSurface: Surface? = null
    /**
     * True while the receiver is registered, so onResume does not register it a second time after
     * continueLoad has already done so.
     */
    private var receiverRegistered = false

    @ProvidePresenter
    fun providePresenter(): SplashPresenter {
        return SplashPresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Reports whether the launching intent carries any extras at all.
        presenter.logLaunchApp(intent.extras != null)
        // The AppsFlyer UID is stored only on a launch where none has been saved yet.
        if (StorageRepositoryImpl.getAppsFlayerId() == null) {
            val appsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
            StorageRepositoryImpl.setAppsFlayerId(appsflyerId)
        }

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        screenLocation.findViewById<AppCompatButton>(R.id.btnAllow)!!.setOnClickListener {
            requestLocationPermission()
        }

        // Either continues loading at once or shows the permission panel and waits for the button.
        checkPermission()
        // The flag is false only when extras exist and Source equals "EnterSmsCodeActivity". For
        // example, an intent with no extras gives true. showAppUpdateSuggestionDialog recomputes
        // the same expression.
        presenter.onStartLoading(230, intent.extras == null || intent.getStringExtra("Source") != "EnterSmsCodeActivity")
    }

    override fun onResume() {
        super.onResume()
        connectivityReceiver?.let {
            if (!receiverRegistered) {
                registerReceiver(it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                receiverRegistered = true
            }
        }
        // Runs on every resume, so coming back from location settings with GPS still off shows the
        // dialog again.
        statusGPSCheck()
    }

    private fun statusGPSCheck() {
        // locationManager is assigned in onCreate, which runs before onResume, so the !! holds in
        // the normal lifecycle.
        val statusOfGPS: Boolean = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)!!
        if (!statusOfGPS) {
            buildAlertMessageNoGps()
        }
    }

    private fun buildAlertMessageNoGps() {
        // Keeps onResume and requestLocationPermission from stacking a second copy of the dialog.
        if (alertNoGps?.isShowing == true) return
        val title: String = getString(R.string.turn_gps_title)
        val message: String = getString(R.string.turn_gps_message)
        // Anko's builder produces the platform dialog, which is cast so it can be kept and
        // dismissed later.
        alertNoGps = alert(message, title) {
            positiveButton(getString(R.string.turn_gps_button_on)) {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                alertNoGps?.dismiss()
            }
            negativeButton(getString(R.string.turn_gps_button_off)) {
                // Declining GPS closes this activity and every activity below it in the task.
                finishAffinity()
            }
        }.build() as AlertDialog
        // With cancel and outside touches disabled, the user must pick one of the two buttons.
        alertNoGps?.setCancelable(false)
        alertNoGps?.setCanceledOnTouchOutside(false)
        alertNoGps?.show()
    }

    /**
     * There are three outcomes: ask for permission, ask to turn on GPS, or continue loading when
     * both are in place.
     */
    private fun requestLocationPermission() {
        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_CODE_LOCATION)
        } else {
            val statusOfGPS: Boolean = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)!!
            if (!statusOfGPS) {
                buildAlertMessageNoGps()
            } else {
                continueLoad()
            }
        }
    }

    /**
     * For the location request, grant results are ignored and checkPermission re-reads the
     * permission state. A denial leaves the panel visible.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE_LOCATION -> {
                checkPermission()
            }

            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Must run only after permission is granted. It starts connectivity tracking, shows the trace
     * id, and then handles any deep link.
     */
    private fun continueLoad() {

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        connectivityReceiver = ConnectivityReceiver()
        // Marking the receiver as registered here stops the onResume that follows onCreate from
        // registering it again.
        registerReceiver(connectivityReceiver, intentFilter)
        receiverRegistered = true

        traceId.text = TraceIdUtil.TRACE_ID
        checkDeepLinkParams()
    }

    /**
     * Two link forms are handled. For the app_host form, the number is the "id" query parameter.
     * For the app_host_new form, it is the last path segment, trimmed, with every lowercase s made
     * uppercase; for example, a trailing segment "a1s2" becomes "a1S2".
     */
    private fun checkDeepLinkParams() {
        val intentData = intent.data
        var vehicleNumber: String? = null
        try {
            if (intentData?.host == getString(R.string.app_host)) {
                val sanitizer = UrlQuerySanitizer()
                sanitizer.allowUnregisteredParamaters = true
                sanitizer.parseUrl(intentData.toString())
                vehicleNumber = sanitizer.getValue("id")
            }

            // When this host matches, its result replaces any value taken from the query
            // parameter.
            if (intentData?.host ?: null == getString(R.string.app_host_new)) {
                vehicleNumber = intentData.toString()
                        .substring(intentData.toString().lastIndexOf('/') + 1)
                        .trim()
                        .replace("s", "S")
            }
            // The presenter is told only when a number was found. Any exception from parsing skips
            // this call.
            if (vehicleNumber != null) presenter.onVehicleScanned(vehicleNumber)
        } catch (e: Exception) {
            // a malformed deep link is ignored
        }

    }

    override fun onStart() {
        super.onStart()
        // The listener is installed on every start, and playback begins once the texture is
        // available.
        splashVideoView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                //Initialize a new MediaPlayer object with the intro video
                try {
                    // Any earlier player and surface are released first, so re-attaching does not
                    // leave one running.
                    destroyIntroVideo()

                    // MediaPlayer.create returns an already prepared player, or null on failure. A
                    // null makes the !! below throw, and the catch handles it.
                    introMediaPlayer = MediaPlayer.create(this@SplashActivity,
                            Uri.parse("android.resource://$packageName/${R.raw.intro_preview}"))

                    introMediaPlayer!!.apply {
                        introSurface = Surface(surface)
                        setSurface(introSurface)
                        isLooping = true
                        setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                        setOnPreparedListener {
                            // start the playback of the video after loading
                            it.start()
                        }
                        start()
                    }
                } catch (e: Exception) {
                    System.err.println("Error playing intro video: ${e.localizedMessage}")
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            // Returning true means the SurfaceTexture is released by the TextureView on
            // destruction.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Playback cannot outlive the texture, so the player and surface are freed here.
                destroyIntroVideo()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    /**
     * Can be called repeatedly, because each field is set to null after it is released.
     */
    private fun destroyIntroVideo() {
        introMediaPlayer?.let {
            it.stop()
            it.release()
            introMediaPlayer = null
        }
        introSurface?.release()
        introSurface = null
    }

    /**
     * The scanned number may be null. openUserAppeal can stack another screen over the map, and
     * finish removes the splash screen from the back stack.
     */
    override fun showNextScreen(scannedVehicleNumber: String?) {
        startActivity<MapActivity>("extra_vehicle_number_scanned" to scannedVehicleNumber)
        openUserAppeal()
        finish()
    }

    override fun showUnauthorizedNextScreen() {
        // Passes "is_auth" as true to the map on this path.
        startActivity<MapActivity>("is_auth" to true)
        openUserAppeal()
        finish()
    }

    /**
     * The dialog cannot be dismissed without pressing the positive button, which opens the store
     * and then restarts loading.
     */
    override fun showAppUpdateSuggestionDialog() {
        val forceUpdate =
                intent.extras == null || intent.getStringExtra("Source") != "EnterSmsCodeActivity"

        androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.app_update_suggestion_dialog_title)
            .setMessage(R.string.app_update_suggestion_dialog_message)
            .setCancelable(false)
            .setPositiveButton(
                R.string.app_update_suggestion_dialog_positive_button_label
            ) { _, _ ->
                try {
                    // The market scheme opens the store app. If no activity can handle it, the web
                    // page is used instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    // no store app installed, open the store web page instead
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                } finally {
                    // Runs whether or not a store activity was found, so loading always resumes
                    // after the button is pressed.
                    presenter.onStartLoading(230, forceUpdate)
                }
            }
                .show()
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // for example when onPause follows a failed registration.
        try {
            connectivityReceiver?.let { unregisterReceiver(it) }
        } catch (e: IllegalArgumentException) {
            e.stackTrace
        }
        receiverRegistered = false
        super.onPause()
    }

    override fun onDestroy() {
        // The presenter is notified before the superclass tears down the activity.
        presenter.onDestroy()
        super.onDestroy()
        destroyIntroVideo()
    }

    /**
     * When permission is granted, the panel is hidden and loading continues. Otherwise the panel
     * stays up until the button is pressed.
     */
    private fun checkPermission() {
        if (PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            screenLocation.gone()
            continueLoad()
        } else {
            screenLocation.show()
        }
    }

    /**
     * Routes by the OBJECT_TYPE extra. AlarmZone opens AlarmModeActivity, AlarmPayment opens
     * AlarmPaymentActivity, and any other value treats OBJECT_ID as an appeal id.
     */
    private fun openUserAppeal() {
        intent.extras?.let {
            if (it.getString("OBJECT_TYPE") == "AlarmZone") {
                val openVehicleNumber = it.getString("OBJECT_ID")
                val intent = Intent(this, AlarmModeActivity::class.java)
                intent.putExtra("ALARM_KEY_NUMBER_VEHICLE", openVehicleNumber)
                startActivity(intent)
            } else if (it.getString("OBJECT_TYPE") == "AlarmPayment") {
                val openVehicleNumber = it.getString("OBJECT_ID")
                val intent = Intent(this, AlarmPaymentActivity::class.java)
                intent.putExtra("ALARM_KEY_NUMBER_VEHICLE", openVehicleNumber)
                startActivity(intent)
            } else {
                val openAppealId = it.getString("OBJECT_ID")
                openAppealId?.let { appealId ->
                    if (!appealId.toLowerCase().startsWith("s")) {
                        val intent = Intent(this, UserAppealActivity::class.java)
                        intent.putExtra("EXTRA_KEY_APPEAL", appealId.toLong())
                        startActivity(intent)
                    }
                    // Closes this screen whenever OBJECT_ID is present in this branch, even when
                    // no appeal was opened.
                    finish()
                }
            }
        }
    }
}
