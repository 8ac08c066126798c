/*
 * Scans a vehicle QR code with the camera and turns it into a vehicle number. onCreate sets up the
 * toolbar, the default result, QR-only decoding and the flash button, then asks for camera
 * permission. onResume starts the camera with this activity as result handler, and onPause stops
 * it. handleResult parses the text by host and either returns the number to a caller using
 * startActivityForResult or opens EnterVehicleNumberActivity, finishing in both cases. Foreign
 * codes go to the presenter as a wrong QR.
 */
package ru.altavan.app.ui.main.reportProblem.qrCode

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import java.util.Calendar

import me.dm7.barcodescanner.zxing.ZXingScannerView

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.startActivity

import ru.altavan.app.R
import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepository
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryProvider
import ru.altavan.app.ui.base.TransparentStatusBarActivity
import ru.altavan.app.ui.depositUpgrade.DepositUpgradeDialog
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberActivity
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberPresenter
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberView
import ru.altavan.app.ui.main.fullRegistration.FullRegistrationActivity
import ru.altavan.app.ui.main.qr.QRScannerView
import ru.altavan.app.ui.main.rateApp.RateAppDialog
import ru.altavan.app.utils.TraceIdUtil

/**
 * Intent extra key under which the scanned vehicle number is returned to a calling activity.
 */
const val EXTRA_SCAN_QR_RESULT = "scanQrResult"

class OpenByQrCodeActivity :
    TransparentStatusBarActivity(),
    ZXingScannerView.ResultHandler,
    EnterVehicleNumberView,
    DepositUpgradeDialog.DepositUpgradeListener {

    /**
     * Request code checked in onActivityResult, where a RESULT_OK with this code is consumed.
     */
    private val REQUEST_ENABLE_BT = 1

    @InjectPresenter
    lateinit var mPresenter: EnterVehicleNumberPresenter

    /**
     * Moxy calls this to build the presenter injected into mPresenter from shared repository
     * singletons. Two of them are cast to the concrete types the presenter constructor takes.
     */
    @ProvidePresenter
    fun providePresenter(): EnterVehicleNumberPresenter =
        EnterVehicleNumberPresenter(
            OrderingRepositoryProvider.instance,
            ScooterOrderingRepositoryProvider.getInstance() as ScooterOrderingRepository,
            LocationRepositoryProvider.instance,
            StorageSplashRepositoryProvider.instance,
            ConfigRepositoryProvider.instance as ConfigRepository,
            AnalyticServiceProvider.instance)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_qr_code)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Pads the app bar by the status bar height so the toolbar sits below it, then brings it
        // to the front so it draws above sibling views.
        findViewById<AppBarLayout>(R.id.appBarLayout).setPadding(0, getStatusBarHeight(), 0, 0)
        findViewById<AppBarLayout>(R.id.appBarLayout).bringToFront()
        window.setBackgroundDrawable(null)
        // callingActivity is non-null only when the activity was started with
        // startActivityForResult, so the presenter learns whether a result is expected.
        mPresenter.onStartForScanResult(callingActivity != null)
        // The default outcome is RESULT_CANCELED, so leaving without a scan reports cancellation.
        // handleResult replaces it on success.
        setResult(Activity.RESULT_CANCELED, intent)
        // Limits decoding to QR codes, so other barcode types are ignored.
        findViewById<QRScannerView>(R.id.scannerView).formats = mutableListOf(BarcodeFormat.QR_CODE)
        val dm = DisplayMetrics()
        val windowManager = windowManager
        val display = windowManager.defaultDisplay
        display.getMetrics(dm)
        findViewById<ImageButton>(R.id.buttonFlash).setOnClickListener {
            findViewById<QRScannerView>(R.id.scannerView).toggleFlash()
            setFlashIcon()
        }
        setFlashIcon()
        // Only asks for the permission; if it is already granted nothing happens here.
        checkCameraPermission()
    }

    private fun setFlashIcon() {
        if (findViewById<QRScannerView>(R.id.scannerView).flash) {
            findViewById<ImageButton>(R.id.buttonFlash).setImageResource(R.drawable.ic_flashlight_off)
        } else {
            findViewById<ImageButton>(R.id.buttonFlash).setImageResource(R.drawable.ic_flashlight_on)
        }
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    123)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering this activity as handler lets decoded frames reach handleResult.
        findViewById<QRScannerView>(R.id.scannerView).setResultHandler(this)
        findViewById<QRScannerView>(R.id.scannerView).startCamera()
        // Turn the flash on automatically at night
        Handler().postDelayed(
                {
                    // Hours 22 through 5 count as night (HOUR_OF_DAY above 21 or below 6): 23 or 3
                    // qualify, 21 does not. toggleFlash flips the current state rather than
                    // forcing it on, and the icon is refreshed afterwards. The check runs one
                    // second after resume.
                    if ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 21) or (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6)) {
                        findViewById<QRScannerView>(R.id.scannerView).toggleFlash()
                        setFlashIcon()
                    }
                }, 1000)
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera when the activity leaves the foreground; onResume starts it again.
        findViewById<QRScannerView>(R.id.scannerView).stopCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful result for REQUEST_ENABLE_BT is consumed without calling super; everything
        // else goes to the default handling.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Text on app_host yields its id query parameter, and text on app_host_new yields its last
     * path segment. Any other URL, or an unexpected exception, is reported as a wrong QR and
     * returns without resuming the preview.
     */
    override fun handleResult(result: Result?) {
        if (result != null) {
            val scanResult = result.toString()
            var vehicleNumber = scanResult
            try {
                val url = java.net.URL(scanResult)
                if (url.host == getString(R.string.app_host)) {
                    val sanitizer = UrlQuerySanitizer()
                    // Without this the sanitizer drops parameters it has not registered, including
                    // id.
                    sanitizer.allowUnregisteredParamaters = true
                    sanitizer.parseUrl(scanResult)
                    vehicleNumber = sanitizer.getValue("id")
                } else if (url.host == getString(R.string.app_host_new)) {
                    // Takes the text after the last slash, trims it and uppercases every lowercase
                    // s. For example, a URL ending in /s.1234 gives S.1234.
                    vehicleNumber = scanResult.substring(scanResult.lastIndexOf('/') + 1).trim()
                            .replace("s", "S")
                } else {
                    mPresenter.onWrongQrScanned(
                        VehicleModel.Type.fromVehicleNumber(vehicleNumber),
                        getString(R.string.redirect_to_nearest_wrong_qr)
                    )
                    return
                }
            } catch (e: java.net.MalformedURLException) {
            } catch (e: Exception) {
                mPresenter.onWrongQrScanned(
                    VehicleModel.Type.fromVehicleNumber(scanResult),
                    getString(R.string.redirect_to_nearest_wrong_qr)
                )
                return
            }

            // A caller that expects a result gets the number as is; otherwise the number entry
            // screen is opened.
            if (callingActivity != null) {
                val intent =
                    Intent()
                intent.putExtra(EXTRA_SCAN_QR_RESULT, vehicleNumber)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // The S. prefix is removed from the number passed on, so S.1234 becomes 1234. The
                // vehicle type is still derived from the unstripped value.
                startActivity<EnterVehicleNumberActivity>(
                    "vehicle_number" to vehicleNumber.replace(
                        "S.",
                        ""
                    ),
                    "vehicle_type" to VehicleModel.Type.fromVehicleNumber(
                        vehicleNumber
                    ),
                    "extra_qr_code_scanned" to true
                )
                finish()
            }
        }
        // Also reached after finish and for a null result. resumeCameraPreview hands this handler
        // back to the scanner so the next code is delivered.
        findViewById<QRScannerView>(R.id.scannerView).resumeCameraPreview(this)
    }

    private fun checkOfoQr(scanResult: String, vehicleNumber: String): String {
        return if (scanResult.contains("ofo")) scanResult.takeLast(8)
        else vehicleNumber
    }




    /**
     * This and the other empty callbacks give those presenter events no visible effect on this
     * screen.
     */
    override fun showServerError(error: String) {

    }

    override fun showDebtFoundDialog() {
        Toast.makeText(this, "debtFoundDialog", Toast.LENGTH_SHORT).show()
    }

    override fun showDepositNotEnoughDialog() {
        Toast.makeText(this, "DepositNotEnoughDialog", Toast.LENGTH_SHORT).show()
    }

    /**
     * The dialog is tagged with RateAppDialog's class name in the fragment manager.
     */
    override fun showDepositUpgradeDialog(depositId: String) {
        DepositUpgradeDialog.newInstance(depositId)
            .show(supportFragmentManager, RateAppDialog::class.java.simpleName)
    }

    override fun showNeedReplenishAccount() {

    }

    override fun prepareBluetooth() {

    }

    override fun showLocationError() {
        // Shows the location error with a trace id appended by TraceIdUtil.
        AlertDialog.Builder(this)
            .setTitle(R.string.attention_title_text)
            .setMessage(TraceIdUtil.appendTraceId(getString(R.string.location_undefined_error_message)))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun showBluetoothConnectionProgress(needShow: Boolean) {

    }

    override fun unlockButtonEnabled(enable: Boolean) {

    }

    /**
     * Only the message is shown and the coordinates are not used. Cancel finishes the activity.
     */
    override fun showRedirectToNearestVehicle(latitude: Double, longitude: Double, message: String) {
        androidx.appcompat.app.AlertDialog
            .Builder(this)
            .setTitle(message)
            .setNegativeButton(android.R.string.cancel) { dialog, where ->
                finish()
            }
            .show()

    }

    override fun setupVehicleType(type: VehicleModel.Type) {

    }

    override fun setVehicleCode(vehicleNumber: String) {

    }

    override fun changeVisibilityRate(visibility: Boolean) {

    }

    override fun showNeedFullRegistrationAlert() {
        startActivity<FullRegistrationActivity>()
    }

    override fun showOfoBleError() {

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

    override fun detailsVehicle(rate: RatesResponse?) {

    }

    override fun writeBluetoothTokenHash(bluetoothTokenHash: Int) {

    }

    override fun showNinebotVideoInstruction() {

    }

    override fun hideNinebotVideoInstruction() {

    }

    override fun showCantOpenLockWarning() {

    }

    override fun onDepositUpgraded() {

    }

}
