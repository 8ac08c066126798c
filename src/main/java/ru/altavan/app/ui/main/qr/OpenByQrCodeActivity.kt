/*
 * Scans QR codes with a camera view and turns the decoded text into a vehicle number. It then
 * either hands that number back to the activity that started this one for a result, or opens the
 * vehicle number entry screen with it. The camera runs between onResume and onPause, and
 * handleResult receives each decoded code, picks an extraction rule by the URL host, and passes
 * unrecognised codes to the presenter. The presenter is built through providePresenter and answers
 * through the view callbacks, some of which show dialogs or toasts here. A manual-entry button and
 * a flashlight toggle sit over the scanner, with the button placed below the viewfinder.
 */
package ru.altavan.app.ui.main.qr

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_open_qr_code.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.startActivity

import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.R
import ru.altavan.app.toDp
import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryProvider
import ru.altavan.app.ui.base.TransparentStatusBarActivity
import ru.altavan.app.ui.depositUpgrade.DepositUpgradeDialog
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberActivity
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberPresenter
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberView
import ru.altavan.app.ui.main.fullRegistration.FullRegistrationActivity
import ru.altavan.app.ui.main.rateApp.RateAppDialog
import ru.altavan.app.utils.DialogUtil
import ru.altavan.app.utils.TraceIdUtil

/**
 * Intent extra key under which the extracted vehicle number is returned to a caller that started
 * this activity for a result.
 */
const val EXTRA_SCAN_QR_RESULT = "scanQrResult"

class OpenByQrCodeActivity : TransparentStatusBarActivity(), ZXingScannerView.ResultHandler,
    EnterVehicleNumberView,
    DepositUpgradeDialog.DepositUpgradeListener {

    /**
     * Assigned by the presenter binder from the instance that providePresenter builds, before
     * onCreate uses it.
     */
    @InjectPresenter
    lateinit var mPresenter: EnterVehicleNumberPresenter
    /**
     * Request code checked in onActivityResult; a successful result with this code returns early
     * without calling super.
     */
    private val REQUEST_ENABLE_BT: Int = 1

    /**
     * Called by the presenter binder to build the presenter from the shared repository instances.
     */
    @ProvidePresenter
    fun providePresenter() =
        EnterVehicleNumberPresenter(
            OrderingRepositoryProvider.instance,
            ScooterOrderingRepositoryProvider.getInstance(),
            LocationRepositoryProvider.instance,
            StorageSplashRepositoryProvider.instance,
            ConfigRepositoryProvider.instance,
            AnalyticServiceProvider.instance
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_qr_code)

        // A missing extras bundle or key yields an empty string, which maps to an empty screen
        // label below.
        val previousScreenName = intent.extras?.get("from_activity") ?: ""

        val previousScreenForAmplitude = when (previousScreenName) {
            "MapActivity" -> "map"
            "EnterVehicleNumberActivity" -> "activation transport screen"
            else -> ""
        }

        AmplitudeLogger.screenScannerLog(previousScreenForAmplitude)

        setSupportActionBar(toolbar)
        appBarLayout.setPadding(0, getStatusBarHeight(), 0, 0)
        appBarLayout.bringToFront()

        window.setBackgroundDrawable(null)
        // callingActivity is non-null only when this activity was started for a result, so the
        // presenter learns which mode applies.
        mPresenter.onStartForScanResult(callingActivity != null)
        // Defaults the result to cancelled, carrying the incoming intent, so leaving without a
        // scan reports RESULT_CANCELED; handleResult replaces it on success.
        setResult(Activity.RESULT_CANCELED, intent)
        scannerView.setFormats(mutableListOf(BarcodeFormat.QR_CODE))
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val params = buttonEnterManually.layoutParams as ViewGroup.MarginLayoutParams
        // Places the manual-entry button below the viewfinder at half the screen height plus
        // 20.toDp() plus 31.75% of the width. On a 1080 by 1920 screen that is 960 + 20.toDp() +
        // 343 pixels, since 1080 × 0.3175 = 342.9 rounds to 343.
        val offsetTop = displayMetrics.heightPixels / 2 + 20.toDp()
        val positionOnQRfromBottom = offsetTop + (displayMetrics.widthPixels * 0.3175).roundToInt()

        params.topMargin = positionOnQRfromBottom
        buttonEnterManually.setOnClickListener {


            // In result mode the button only closes this screen, leaving the cancelled result set
            // in onCreate.
            if (callingActivity != null) {
                finish()
            } else {

                // Otherwise the user picks a vehicle type, the entry screen opens with it, and
                // this screen finishes so it is removed from the back stack.
                DialogUtil.showVehicleTypeChooserDialog(this) { type ->
                    when (type) {
                        VehicleModel.Type.FreeFloat -> {
                            startActivity<EnterVehicleNumberActivity>(
                                "vehicle_type" to VehicleModel.Type.FreeFloat
                            )
                            finish()
                        }
                        VehicleModel.Type.Scooter -> {
                            startActivity<EnterVehicleNumberActivity>(
                                "vehicle_type" to VehicleModel.Type.Scooter
                            )
                            finish()
                        }
                    }

                }
            }
        }

        buttonFlash.setOnClickListener {
            scannerView.toggleFlash()
            // The icon is refreshed after each toggle because it mirrors scannerView.flash.
            setFlashIcon()
        }

        setFlashIcon()
        // Requests camera access only when it has not been granted yet.
        checkCameraPermission()
    }

    /**
     * The icon shows the action a tap will take: the off icon while the flash is on.
     */
    private fun setFlashIcon() {
        if (scannerView.flash) {
            buttonFlash.setImageResource(R.drawable.ic_flashlight_off)
        } else {
            buttonFlash.setImageResource(R.drawable.ic_flashlight_on)
        }
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                123
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The handler must be set before the camera starts so decoded codes reach handleResult.
        scannerView.setResultHandler(this)
        scannerView.startCamera()
        // One second after resuming, turns the flash on at night. HOUR_OF_DAY above 21 or below 6
        // covers 22:00 through 05:59. At 21:30 the hour is 21, so the flash stays as it was.
        Handler().postDelayed(
            {
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 21
                    || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6
                ) {
                    scannerView.flash = true
                    setFlashIcon()
                }
            },
            1000
        )
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera whenever the screen leaves the foreground; onResume starts it again.
        scannerView.stopCamera()
    }

    override fun setVehicleCode(vehicleNumber: String) {
    }

    override fun setupVehicleType(type: VehicleModel.Type) {
    }

    override fun hidePowerReserve() {
    }

    override fun showPowerReserve(
        charge: ChargeResponse,
        needShowPowerReserveInKm: Boolean,
        maxChargePercentage: Int,
        greenPercentage: Int,
        yellowPercentage: Int,
        fbCharge: Boolean
    ) {
    }

    override fun showBluetoothConnectionProgress(needShow: Boolean) {
    }

    override fun writeBluetoothTokenHash(bluetoothTokenHash: Int) {
    }

    override fun prepareBluetooth() {
    }

    override fun showOfoBleError() {
    }

    override fun unlockButtonEnabled(enable: Boolean) {
    }

    override fun showNeedReplenishAccount() {
    }

    override fun showCantOpenLockWarning() {
    }

    override fun showNinebotVideoInstruction() {
    }

    override fun hideNinebotVideoInstruction() {
    }

    override fun showServerError(error: String) {
    }

    override fun detailsVehicle(rate: RatesResponse?) {

    }

    override fun changeVisibilityRate(visibility: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleResult(result: Result?) {
        if (result != null) {
            // Result.toString gives the decoded text, which is used unchanged if it does not parse
            // as a URL.
            var resultToLookup = result.toString()
            try {
                val resultUrl = URL(resultToLookup)
                when (resultUrl.host) {
                    // Links for this host carry the number in the "id" query parameter.
                    // Unregistered parameters must be allowed, or the sanitizer drops it.
                    getString(R.string.app_host) -> {
                        val PARSE_URI_KEY = "id"
                        val sanitizer = UrlQuerySanitizer()
                        sanitizer.setAllowUnregisteredParamaters(true)
                        sanitizer.parseUrl(resultToLookup)
                        resultToLookup = sanitizer.getValue(PARSE_URI_KEY)
                    }
                    getString(R.string.app_host_new) -> {
                        // Takes the last path segment, trims it and uppercases every "s", so a
                        // link ending "/s.1234 " becomes "S.1234".
                        val lastIndex = resultToLookup.lastIndexOf('/')
                        resultToLookup = resultToLookup.substring(lastIndex + 1)
                            .trim()
                            .replace("s", "S")
                    }
                    else -> {
                        // Codes from any other host are reported as a wrong QR, and the early
                        // return skips resumeCameraPreview below.
                        val type = VehicleModel.Type.fromVehicleNumber(resultToLookup)

                        val message = getString(R.string.redirect_to_nearest_wrong_qr)
                        mPresenter.onWrongQrScanned(type, message)
                        return
                    }
                }


            } catch (e: MalformedURLException) {
            } catch (e: Exception) {
                // Any other exception, including one thrown inside the host branches, is reported
                // as a wrong QR using the text as it stood at that point.
                mPresenter.onWrongQrScanned(VehicleModel.Type.fromVehicleNumber(resultToLookup), getString(R.string.redirect_to_nearest_wrong_qr))
                return
            }
            // In result mode the number goes back to the caller under EXTRA_SCAN_QR_RESULT and
            // replaces the cancelled default.
            if (callingActivity != null) {
                val intent = Intent()
                intent.putExtra(EXTRA_SCAN_QR_RESULT, resultToLookup)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // Otherwise the entry screen gets the number with every "S." removed, so "S.1234"
                // arrives as "1234", while the type is derived from the unstripped text.
                startActivity<EnterVehicleNumberActivity>(
                    "vehicle_number" to resultToLookup.replace("S.", ""),
                    "vehicle_type" to VehicleModel.Type.fromVehicleNumber(resultToLookup),
                    "extra_qr_code_scanned" to true
                )
                finish()
            }
        }
        // Resumes the scanner preview so later codes can be decoded; this is reached on a null
        // result and after both success branches.
        scannerView.resumeCameraPreview(this)
    }

    /**
     * Returns the last 8 characters of scanResult when it contains "ofo", otherwise vehicleNumber.
     */
    private fun checkOfoQr(scanResult: String, vehicleNumber: String): String {
        return if (scanResult.contains("ofo")) scanResult.takeLast(8)
        else vehicleNumber
    }

    override fun showDebtFoundDialog() {
        Toast.makeText(this, "debtFoundDialog", Toast.LENGTH_SHORT).show()
    }

    override fun showDepositNotEnoughDialog() {
        Toast.makeText(this, "DepositNotEnoughDialog", Toast.LENGTH_SHORT).show()
    }

    override fun showDepositUpgradeDialog(depositId: String) {
        DepositUpgradeDialog.newInstance(depositId)
            .show(supportFragmentManager, RateAppDialog::class.java.simpleName)
    }

    override fun showLocationError() {
        // The location error text gets a trace id appended by TraceIdUtil before it is shown.
        AlertDialog.Builder(this)
            .setTitle(R.string.attention_title_text)
            .setMessage(
                TraceIdUtil.appendTraceId(getString(R.string.location_undefined_error_message))
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Shows message as the dialog title with only a cancel button, which closes this screen.
     */
    override fun showRedirectToNearestVehicle(latitude: Double, longitude: Double, message: String) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(message)
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                finish()
            }).show()
    }

    override fun showNeedFullRegistrationAlert() {
        startActivity<FullRegistrationActivity>()
    }

    override fun onDepositUpgraded() {
    }
}
