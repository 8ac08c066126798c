/*
 * Scans a vehicle QR code with the camera and turns it into a transport number. onCreate limits
 * decoding to QR codes, wires the flash button and asks for camera permission. onResume makes this
 * activity the result handler and starts the camera, and onPause stops it. Each decoded code goes
 * through handleResult: it pulls the number out of a link on one of two app hosts, or uses plain
 * text as it is, and returns it to the caller in EXTRA_TRANSPORT_NUMBER. A link on any other host
 * goes to the presenter as a wrong QR. Most presenter view callbacks are empty here.
 */
package ru.altavan.app.ui.main.reportProblem

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

import java.net.URL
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
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryProvider
import ru.altavan.app.ui.base.TransparentStatusBarActivity
import ru.altavan.app.ui.depositUpgrade.DepositUpgradeDialog
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberPresenter
import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberView
import ru.altavan.app.ui.main.fullRegistration.FullRegistrationActivity
import ru.altavan.app.ui.main.qr.QRScannerView
import ru.altavan.app.ui.main.rateApp.RateAppDialog
import ru.altavan.app.utils.TraceIdUtil

const val EXTRA_SCAN_QR_RESULT = "scanQrResult"

/**
 * Implements ResultHandler so the scanner view delivers each decoded code to handleResult.
 */
class OpenByQrCodeProblemActivity : TransparentStatusBarActivity(), ZXingScannerView.ResultHandler, EnterVehicleNumberView, DepositUpgradeDialog.DepositUpgradeListener {

    @InjectPresenter
    lateinit var mPresenter: EnterVehicleNumberPresenter

    /**
     * Moxy calls this to build the presenter from the app-wide repository instances.
     */
    @ProvidePresenter
    fun providePresenter() = EnterVehicleNumberPresenter(
            OrderingRepositoryProvider.instance,
            ScooterOrderingRepositoryProvider.getInstance(),
            LocationRepositoryProvider.instance,
            StorageSplashRepositoryProvider.instance,
            ConfigRepositoryProvider.instance,
            AnalyticServiceProvider.instance
    )

    /**
     * Request code checked in onActivityResult: a RESULT_OK result with it is consumed here and
     * not passed to super.
     */
    private val REQUEST_ENABLE_BT = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_open_qr_code_problem)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Pads the app bar by the status bar height so its content sits below the transparent
        // status bar. bringToFront raises it above its sibling views.
        findViewById<AppBarLayout>(R.id.appBarLayout)!!.setPadding(0, getStatusBarHeight(), 0, 0)
        findViewById<AppBarLayout>(R.id.appBarLayout)!!.bringToFront()
        window.setBackgroundDrawable(null)

        // callingActivity is non-null only when this screen was started with
        // startActivityForResult, so the presenter learns whether a scan result is expected.
        mPresenter.onStartForScanResult(callingActivity != null)

        // Preset so that leaving without a successful scan reports RESULT_CANCELED. handleResult
        // overwrites it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, intent)

        findViewById<QRScannerView>(R.id.scannerView)!!.setFormats(mutableListOf(BarcodeFormat.QR_CODE))


        findViewById<ImageButton>(R.id.buttonFlash)!!.setOnClickListener {
            findViewById<QRScannerView>(R.id.scannerView)!!.toggleFlash()
            setFlashIcon()
        }
        setFlashIcon()

        // No permission callback is overridden here. The camera is started in onResume.
        checkCameraPermission()
    }

    /**
     * The icon shows what a tap will do: while the flash is on it shows the off icon, otherwise
     * the on icon.
     */
    private fun setFlashIcon() {
        if (findViewById<QRScannerView>(R.id.scannerView)!!.flash) findViewById<ImageButton>(R.id.buttonFlash)!!.setImageResource(R.drawable.ic_flashlight_off) else findViewById<ImageButton>(R.id.buttonFlash)!!.setImageResource(R.drawable.ic_flashlight_on)
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 123)
        }
    }

    override fun onResume() {
        super.onResume()
        // The handler is set before the camera starts, so decoded frames reach handleResult.
        findViewById<QRScannerView>(R.id.scannerView)!!.setResultHandler(this)
        findViewById<QRScannerView>(R.id.scannerView)!!.startCamera()

        // Turn the flashlight on automatically at night
        Handler().postDelayed({
            // Night here means 22:00 through 05:59. At hour 23 (above 21) or hour 5 (below 6) the
            // flash turns on. At 21:30 the hour is 21, so the flash stays as it is. The check runs
            // one second after startCamera.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 21 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6) {
                findViewById<QRScannerView>(R.id.scannerView)!!.flash = true
                setFlashIcon()
            }
        }, 1000L)
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the screen is hidden. onResume starts it again.
        findViewById<QRScannerView>(R.id.scannerView)!!.stopCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun changeVisibilityRate(visibility: Boolean) {
    }

    /**
     * Text that is not a URL makes URL() throw. The exception is swallowed, and the raw text
     * itself becomes the number.
     */
    override fun handleResult(result: Result?) {
        if (result != null) {
            // Result.toString gives the decoded text.
            var rawResult = result.toString()
            try {
                val url = URL(rawResult)
                if(url.host == getString(R.string.app_host)) {
                    val sanitizer = UrlQuerySanitizer()
                    sanitizer.setAllowUnregisteredParamaters(true)
                    sanitizer.parseUrl(rawResult)
                    // A link whose query holds id=A17 yields A17 as the number.
                    rawResult = sanitizer.getValue("id")
                } else if(url.host == getString(R.string.app_host_new)) {
                    // Keeps what follows the last slash, trims it and uppercases each lowercase s,
                    // so a path ending in /s0042 gives S0042. Other letters keep their case.
                    val index = rawResult.lastIndexOf('/') + 1
                    rawResult = rawResult.substring(index).trim().replace("s", "S", false)
                } else {
                    // The presenter gets the type derived from the whole text plus the wrong-QR
                    // message. The return also skips resumeCameraPreview below, so scanning stays
                    // paused.
                    val vehicleType = VehicleModel.Type.fromVehicleNumber(rawResult)
                    val message = getString(R.string.redirect_to_nearest_wrong_qr)
                    mPresenter.onWrongQrScanned(vehicleType, message)
                    return
                }
            } catch (e: Exception) { }

            // A caller waiting for a result gets the extracted number as a string.
            if(callingActivity != null) {
                val intent = Intent()
                intent.putExtra(EXTRA_TRANSPORT_NUMBER, rawResult)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // Here the extra carries the VehicleModel.Type derived from the number, not the
                // number text.
                val vehicleType = VehicleModel.Type.fromVehicleNumber(rawResult)
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TRANSPORT_NUMBER, vehicleType))
                finish()
            }

        }

        // The scanner stops after delivering a result. This re-arms it, also for a null result.
        findViewById<QRScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
    }

    override fun setVehicleCode(vehicleNumber: String) {
    }

    override fun showDebtFoundDialog() {
        Toast.makeText(this, "debtFoundDialog", Toast.LENGTH_SHORT).show()
    }

    override fun showDepositNotEnoughDialog() {
        Toast.makeText(this, "DepositNotEnoughDialog", Toast.LENGTH_SHORT).show()
    }

    override fun showDepositUpgradeDialog(depositId: String) {
        DepositUpgradeDialog.newInstance(depositId).show(supportFragmentManager, RateAppDialog::class.java.simpleName)
    }

    override fun showNeedReplenishAccount() {
    }

    override fun showLocationError() {
        AlertDialog.Builder(this)
                .setTitle(R.string.attention_title_text)
                .setMessage(TraceIdUtil.appendTraceId(getString(R.string.location_undefined_error_message)))
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * Only the message is shown and the coordinates go unused. Cancel closes the scanner.
     */
    override fun showRedirectToNearestVehicle(latitude: Double, longitude: Double, message: String) {
        androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(message)
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finish()
                }
                .show()
    }

    override fun setupVehicleType(type: VehicleModel.Type) {
    }

    override fun showNinebotVideoInstruction() {
    }

    override fun showOfoBleError() {
    }

    override fun showCantOpenLockWarning() {
    }

    override fun hideNinebotVideoInstruction() {
    }

    override fun showServerError(error: String) {
    }

    override fun showPowerReserve(charge: ChargeResponse, needShowPowerReserveInKm: Boolean, maxChargePercentage: Int, greenPercentage: Int, yellowPercentage: Int, fbCharge: Boolean) {
    }

    override fun hidePowerReserve() {
    }

    override fun unlockButtonEnabled(enable: Boolean) {
    }

    override fun detailsVehicle(rate: RatesResponse?) {
    }

    override fun showNeedFullRegistrationAlert() {
        startActivity<FullRegistrationActivity>()
    }

    override fun onDepositUpgraded() {
    }

    override fun showBluetoothConnectionProgress(needShow: Boolean) {

    }

    override fun writeBluetoothTokenHash(bluetoothTokenHash: Int) {
    }

    override fun prepareBluetooth() {
    }
}
