/*
 * Lets the user type a bike or scooter number, shows the rate, activation cost, insurance cost and
 * battery level that the presenter sends back, and starts the unlock. Typed numbers pass through
 * an input mask into vehicleNumber and the presenter, and the presenter answers through the view
 * methods here. For a Bluetooth lock, the activity scans for a device named after the number and
 * connects to it through a bound TomskBLEService. A broadcast receiver then passes the lock status
 * and device key to the presenter, which calls writeBluetoothTokenHash to open the lock.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.redmadrobot.inputmask.MaskedTextChangedListener
import java.util.UUID
import kotlinx.android.synthetic.main.activity_enter_bike_number.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import org.jetbrains.anko.startActivity
import ru.altavan.app.R
import ru.altavan.app.bluetoothServices.TomskBLEService
import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.depositUpgrade.DepositUpgradeDialog
import ru.altavan.app.ui.main.fullRegistration.FullRegistrationActivity
import ru.altavan.app.ui.main.insurance.RideInsuranceActivity
import ru.altavan.app.ui.main.qr.OpenByQrCodeActivity
import ru.altavan.app.ui.main.rateApp.RateAppDialog
import ru.altavan.app.ui.main.wallet.MyWalletActivity
import ru.altavan.app.ui.main.wallet.dialog.AttentionDialog
import ru.altavan.app.utils.RateUtil
import ru.altavan.app.utils.SampleGattAttributes
import ru.altavan.app.utils.TraceIdUtil

/**
 * These keys hold the same strings that onCreate reads from the intent extras as literals, so
 * callers that use the constants and the reads here stay in step.
 */
const val EXTRA_VEHICLE_TYPE = "vehicle_type"
const val EXTRA_VEHICLE_NUMBER = "vehicle_number"
const val EXTRA_QR_CODE_SCANNED = "extra_qr_code_scanned"

class EnterVehicleNumberActivity : BaseActivity(), EnterVehicleNumberView, DepositUpgradeDialog.DepositUpgradeListener, OnKeyboardVisibilityListener {

    val TAG : String = EnterVehicleNumberActivity::class.java.simpleName
    /**
     * Request code for the insurance details screen, checked in onActivityResult to switch
     * insurance on.
     */
    private val REQUEST_INSURANCE_DETAIL = 2

    private lateinit var locationProvider: FusedLocationProviderClient
    /**
     * Forwards each location fix to the presenter. It is registered in onResume and removed in
     * onPause, so fixes arrive only while the screen is in the foreground.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            presenter.onLocation(locationResult.lastLocation)
        }
    }

    @InjectPresenter
    lateinit var presenter: EnterVehicleNumberPresenter

    /**
     * Moxy calls this to build the presenter from the shared repository and service instances
     * instead of a no-argument constructor.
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

    private lateinit var parentView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enter_bike_number)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The number defaults to an empty string and the QR flag to false when the extras are
        // missing. The vehicle type is cast from the serialized extra.
        presenter.onAttach(
            intent.extras?.getString("vehicle_number", "") ?: "",
            intent.extras?.getSerializable("vehicle_type") as VehicleModel.Type,
            intent.extras?.getBoolean("extra_qr_code_scanned", false) ?: false
        )

        // Both handlers are created before the Bluetooth check, so scanLeDevice can post its
        // timeout even though setup may stop below.
        mHandler = Handler()
        mHandlerTimeOut = Handler()
        locationProvider = LocationServices.getFusedLocationProviderClient(this)

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            // With no adapter, onCreate ends here. The scan callback, the service binding, the
            // button listeners and the keyboard listener are then never set up.
            return
        }

        // Scan results are handled on the UI thread because they touch activity fields. Only a
        // device named "UBike-" plus the typed number matches; for example, a vehicleNumber of
        // 12345678 matches "UBike-12345678". On a match the bound service connects to the device
        // and receives the number, and scanning stops.
        mLeScanCallback = object : BluetoothAdapter.LeScanCallback {
            override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        if (device!!.name == null) return
                        if ((device!!.name == "UBike-" + vehicleNumber)) {
                            Log.d(EnterVehicleNumberActivity::class.java.simpleName, "Device Found Success")
                            if (mTomskBLEService != null) {
                                mDeviceName = device.name
                                mDeviceAddress = device.address
                                Log.d(EnterVehicleNumberActivity::class.java.simpleName, "DeviceAddress=" + mDeviceAddress)
                                val result = mTomskBLEService!!.connect(mDeviceAddress)
                                mTomskBLEService!!.setUpBike(vehicleNumber ?: "")
                                Log.d(TAG, "Connect request result=" + result)
                            }
                            if (mScanning) {
                                mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
                                mScanning = false
                            }

                        }
                    }
                })
            }

        }
        // The bound flag is set as soon as the bind is requested, and onDestroy uses it to decide
        // whether to unbind.
        bindService(Intent(this, TomskBLEService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
        mServiceBound = true

        // The button disables itself so that a second tap cannot send a duplicate unlock request.
        // It becomes usable again through unlockButtonEnabled,
        // showBluetoothConnectionProgress(false) or the mask listeners.
        findViewById<Button>(R.id.buttonUnlock)!!.setOnClickListener {
            presenter.onCodeEntered(findViewById<SwitchCompat>(R.id.switch_insurance)!!.isChecked)
            it.isEnabled = false
            hideKeyboard()
            findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.GONE
        }

        findViewById<Button>(R.id.nextNinbotHintButton)!!.setOnClickListener {
            hideNinebotVideoInstruction()
        }

        findViewById<ImageButton>(R.id.img_btn_insurance_help)!!.setOnClickListener {
            startActivityForResult(
                Intent(this, RideInsuranceActivity::class.java),
                REQUEST_INSURANCE_DETAIL
            )
        }

        // Takes the first child of the content frame as the view whose visible frame the keyboard
        // detector measures. It must be set before setKeyboardVisibilityListener runs.
        parentView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        setKeyboardVisibilityListener(this@EnterVehicleNumberActivity)
    }

    /**
     * A null rate leaves the screen unchanged. The rate text joins the formatted debit and the
     * period, for example a debit and "min" giving "<debit>/min".
     */
    override fun detailsVehicle(rate: RatesResponse?) {
        if (rate != null) {
            findViewById<ConstraintLayout>(R.id.insuranceLayout)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.GONE

            val debit = rate.debit
            val rateCost = debit?.getValueFormatted() + "/" + RateUtil().checkPeriodMinute(applicationContext, rate.periodMinute)
            val costActivation = rate.activationCost
            val costInsurance = rate.insuranceCost
            val costActivationFormatted = costActivation?.getValueFormatted()
            val costInsuranceFormatted = costInsurance?.getValueFormatted()
            // Insurance starts switched on only when the config enables it by default and the rate
            // has an insurance cost.
            findViewById<SwitchCompat>(R.id.switch_insurance)!!.isChecked = ConfigRepositoryProvider.instance.getActivationInsurance() && costInsurance != null
            findViewById<AppCompatTextView>(R.id.tvRate)!!.text = rateCost
            // The activation row is shown only for a non-null, non-empty formatted cost; otherwise
            // it is GONE and takes no space.
            if (costActivationFormatted != null) {
                if (costActivationFormatted.isNotEmpty()) {
                    findViewById<AppCompatTextView>(R.id.tvRate_activation)!!.text = costActivationFormatted
                    findViewById<ConstraintLayout>(R.id.cl_activation)!!.visibility = View.VISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.cl_activation)!!.visibility = View.GONE
                }
            } else {
                findViewById<ConstraintLayout>(R.id.cl_activation)!!.visibility = View.GONE
            }

            // The insurance widgets become INVISIBLE rather than GONE, so the layout keeps their
            // space whether or not insurance is offered.
            if (costInsuranceFormatted != null) {
                if (costInsuranceFormatted.isNotEmpty()) {
                    findViewById<AppCompatTextView>(R.id.tvRate_insurance)!!.text = costInsuranceFormatted
                    findViewById<TextView>(R.id.text_insurance)!!.visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.img_btn_insurance_help)!!.visibility = View.VISIBLE
                    findViewById<SwitchCompat>(R.id.switch_insurance)!!.visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.tvRate_insurance)!!.visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.text_insurance)!!.visibility = View.INVISIBLE
                    findViewById<ImageButton>(R.id.img_btn_insurance_help)!!.visibility = View.INVISIBLE
                    findViewById<SwitchCompat>(R.id.switch_insurance)!!.visibility = View.INVISIBLE
                    findViewById<AppCompatTextView>(R.id.tvRate_insurance)!!.visibility = View.INVISIBLE
                }
            } else {
                findViewById<TextView>(R.id.text_insurance)!!.visibility = View.INVISIBLE
                findViewById<ImageButton>(R.id.img_btn_insurance_help)!!.visibility = View.INVISIBLE
                findViewById<SwitchCompat>(R.id.switch_insurance)!!.visibility = View.INVISIBLE
                findViewById<AppCompatTextView>(R.id.tvRate_insurance)!!.visibility = View.INVISIBLE
            }
        }
    }

    override fun changeVisibilityRate(visible: Boolean) {
        findViewById<ConstraintLayout>(R.id.insuranceLayout)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The completion listener restarts the video, so the lock instruction loops until
     * hideNinebotVideoInstruction stops it.
     */
    override fun showNinebotVideoInstruction() {
        findViewById<ConstraintLayout>(R.id.ninebotVideoHintContainer)!!.visibility = View.VISIBLE
        findViewById<VideoView>(R.id.ninebotVideoHintView)!!.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + R.raw.ninebot_instruction_scooter_lock_off))
        findViewById<VideoView>(R.id.ninebotVideoHintView)!!.setOnCompletionListener(MediaPlayer.OnCompletionListener { findViewById<VideoView>(R.id.ninebotVideoHintView)!!.start() })
        findViewById<VideoView>(R.id.ninebotVideoHintView)!!.start()
    }

    override fun hideNinebotVideoInstruction() {
        // Playback is stopped only while the video is playing, and the container is hidden in
        // every case. This runs from onPause as well as from the next button.
        if(findViewById<VideoView>(R.id.ninebotVideoHintView) != null && findViewById<VideoView>(R.id.ninebotVideoHintView)!!.isPlaying) {
            findViewById<VideoView>(R.id.ninebotVideoHintView)!!.stopPlayback()
        }
        findViewById<ConstraintLayout>(R.id.ninebotVideoHintContainer)?.visibility = View.GONE
    }

    /**
     * This pairs with onPause: the GATT receiver and location updates are active only while
     * resumed. The request asks for fixes no more often than every 5000 ms.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        locationProvider.requestLocationUpdates(
            LocationRequest().setFastestInterval(5000),
            locationCallback,
            null
        )
    }

    /**
     * Returning with RESULT_OK from the insurance details screen turns insurance on. Every other
     * result goes to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_INSURANCE_DETAIL) {
                findViewById<SwitchCompat>(R.id.switch_insurance)!!.isChecked = true
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Undoes onResume in reverse. The scan stops, the receiver registered in onResume is
     * unregistered, the video stops and location updates end.
     */
    override fun onPause() {
        super.onPause()
        scanLeDevice(false)
        unregisterReceiver(mGattUpdateReceiver)
        hideNinebotVideoInstruction()
        locationProvider.removeLocationUpdates(locationCallback)
    }

    override fun onStop() {
        super.onStop()

        // The torch is turned off only when the camera's current flash mode equals "torch" exactly
        // (case-sensitive). The camera is then released and its reference cleared, so later calls
        // see null.
        if (TORCH.length > 0) {
            val mode = camera?.getParameters()?.getFlashMode()
            if(mode.equals(TORCH, false)) {
                offFlashLight()
            }
        }
        camera?.release()
        camera = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnect runs only while a service is held, and unbinding runs whenever the bind was
        // requested. The service is asked to disconnect before it is unbound.
        if (mTomskBLEService != null) {
            mTomskBLEService!!.disconnect()
            mTomskBLEService = null
        }
        if (mServiceBound) {
            unbindService(mServiceConnection)
            mServiceBound = false
        }
        removeGlobalListener(this)
    }

    /**
     * Sets the title, hint, image and button text for the vehicle type, and attaches a mask
     * listener that drives the presenter as the user types.
     */
    override fun setupVehicleType(type: VehicleModel.Type) {
        when (type) {
            VehicleModel.Type.FreeFloat -> {
                supportActionBar!!.title = getString(R.string.enter_bike_number_title)

                qrCodeHintTextView.text = getString(R.string.enter_vehicle_number_activity_title_type_bicycle)
                vehicle_qr_code_hint_image.setImageResource(R.drawable.bicycle_number_hint_illustration)
                buttonUnlock.text = getString(R.string.activate)
                // The bike mask takes eight digits in two groups of four. extractedValue holds the
                // digits without the hyphen, so 1234-5678 yields "12345678".
                val maskedInput = MaskedTextChangedListener(
                    "[0000]-[0000]",
                    false,
                    findViewById(R.id.editTextBikeNumber)!!,
                    null,
                    object : MaskedTextChangedListener.ValueListener {
                        override fun onTextChanged(maskFilled: Boolean, extractedValue: String) {
                            // Only a complete mask enables the button, stores the number, passes
                            // it to the BLE service and asks the presenter about the bike. A
                            // partial number disables the button and clears the rate text.
                            if (maskFilled) {
                                buttonUnlock.isEnabled = true
                                presenter.onCodeChanged(extractedValue, true)
                                vehicleNumber = extractedValue
                                if (mTomskBLEService != null) {
                                    mTomskBLEService!!.setUpBike(vehicleNumber ?: "")
                                }
                                presenter.freeBike(vehicleNumber ?: "")
                            } else {
                                presenter.onCodeChanged(extractedValue, false)
                                buttonUnlock.isEnabled = false
                                findViewById<AppCompatTextView>(R.id.tvRate)!!.text = ""
                            }
                            findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.GONE
                        }
                    }
                )
                editTextBikeNumber.addTextChangedListener(maskedInput)
                editTextBikeNumber.onFocusChangeListener = maskedInput
                editTextBikeNumber.hint = maskedInput.placeholder()
            }
            VehicleModel.Type.Scooter -> {
                supportActionBar!!.title = getString(R.string.enter_scooter_number_title)

                qrCodeHintTextView.text = getString(R.string.enter_vehicle_number_activity_title_type_scooter)
                vehicle_qr_code_hint_image.setImageResource(R.drawable.scooter_number_hint_illustration)
                buttonUnlock.text = getString(R.string.scooter_activate_text)
                val maskedInput = MaskedTextChangedListener(
                    "[000000]",
                    false,
                    findViewById(R.id.editTextBikeNumber)!!,
                    null,
                    object : MaskedTextChangedListener.ValueListener {
                        override fun onTextChanged(maskFilled: Boolean, extractedValue: String) {
                            // The scooter branch ignores maskFilled and goes by digit count. Six
                            // digits enable the button, hide the keyboard, set up the BLE service
                            // and query "S." plus the number, for example "S.123456". Four digits
                            // query the same way without the keyboard or BLE steps. Any other
                            // length from 0 to 5 disables the button and hides the rate.
                            when (extractedValue.length) {
                                6 -> {
                                    buttonUnlock.isEnabled = true
                                    presenter.onCodeChanged(extractedValue, true)
                                    vehicleNumber = extractedValue
                                    hideKeyboard()
                                    if (mTomskBLEService != null) {
                                        mTomskBLEService!!.setUpBike(vehicleNumber ?: "")
                                    }
                                    presenter.freeScooter("S." + vehicleNumber)
                                }

                                4-> {

                                    buttonUnlock.isEnabled = true
                                    presenter.onCodeChanged(extractedValue, true)
                                    vehicleNumber = extractedValue
                                    findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.GONE
                                    presenter.freeScooter("S." + vehicleNumber)
                                }

                                    else -> {
                                        presenter.onCodeChanged(extractedValue, false)
                                        changeVisibilityRate(false)
                                        buttonUnlock.isEnabled = false
                                        findViewById<AppCompatTextView>(R.id.tvRate)!!.text = ""
                                    }
                            }
                            // The API error line is hidden after every edit, whatever the length.
                            findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.GONE
                        }
                    }
                )

                editTextBikeNumber.addTextChangedListener(maskedInput)
                editTextBikeNumber.onFocusChangeListener = maskedInput
                editTextBikeNumber.hint = maskedInput.placeholder()
            }
        }
    }

    /**
     * setText fires the mask listener that setupVehicleType attached, so a prefilled number goes
     * through the same onTextChanged path as typed input.
     */
    override fun setVehicleCode(vehicleNumber: String) {
        editTextBikeNumber.setText(vehicleNumber)
    }

    /**
     * The three percentages set the indicator's thresholds before the battery level is drawn
     * against them.
     */
    override fun showPowerReserve(charge: ChargeResponse, needShowPowerReserveInKm: Boolean, maxChargePercentage: Int, greenPercentage: Int, yellowPercentage: Int, fbCharge: Boolean){
        batteryLabel.visibility = View.VISIBLE
        batteryIndicator.visibility = View.VISIBLE
        batteryIndicator.setPercentage(maxChargePercentage, greenPercentage, yellowPercentage)
        batteryIndicator.setBatteryLevel(charge.batteryPercent, fbCharge)
    }

    /**
     * INVISIBLE keeps the battery row's space, so the layout does not shift.
     */
    override fun hidePowerReserve() {
        batteryLabel.visibility = View.INVISIBLE
        batteryIndicator.visibility = View.INVISIBLE
    }

    /**
     * The message passes through TraceIdUtil.appendTraceId. The only button opens full
     * registration.
     */
    override fun showNeedFullRegistrationAlert() {
        val message = getString(R.string.scooter_rent_full_registration_need_message)
        AlertDialog.Builder(this)
            .setMessage(TraceIdUtil.appendTraceId(message))
            .setPositiveButton(R.string.scooter_rent_full_registration_need_button_label, { di, i ->
                startActivity<FullRegistrationActivity>()
            })
            .show()
    }

    /**
     * The only button opens the wallet so the debt can be paid.
     */
    override fun showDebtFoundDialog() {
        val message = getString(R.string.debt_dialog_message)
        AlertDialog.Builder(this)
            .setMessage(TraceIdUtil.appendTraceId(message))
            .setPositiveButton(R.string.refund_dept_dialog_button, { di, i ->
                startActivity<MyWalletActivity>()
            })
            .show()
    }

    override fun showCantOpenLockWarning() {
        val message = getString(R.string.can_not_open_bike_error)
        AlertDialog.Builder(this)
            .setMessage(TraceIdUtil.appendTraceId(message))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun showDepositNotEnoughDialog() {
        AttentionDialog().showDialog(supportFragmentManager)
    }

    override fun showDepositUpgradeDialog(depositId: String) {
        supportFragmentManager.let {
            DepositUpgradeDialog.newInstance(depositId).apply {
                show(it, RateAppDialog::class.java.simpleName)
            }
        }
    }

    /**
     * Called back by DepositUpgradeDialog through DepositUpgradeListener once the deposit is
     * raised, so the user can try the unlock again.
     */
    override fun onDepositUpgraded() {
        unlockButtonEnabled(true)
    }

    override fun unlockButtonEnabled(enable: Boolean) {
        Log.d("LogAY", "Unlock Button: $enable")
        buttonUnlock.isEnabled = enable
    }

    /**
     * A lock flagged tomskLock needs the BLE scan, and its key arrives later through
     * mGattUpdateReceiver. Any other lock goes straight back to the presenter.
     */
    override fun prepareBluetooth() {
        if (presenter.tomskLock) scanLeDevice(true) else presenter.onBluetoothEnabled()

    }

    override fun showOfoBleError() {
        val message = getString(R.string.ble_lock_open_error_message)

        AlertDialog.Builder(this)
            .setTitle(R.string.attention_title_text)
            .setMessage(TraceIdUtil.appendTraceId(message))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * While connecting, the button and the number field are disabled so the number cannot change
     * mid-connection. Hiding the progress restores both controls and hides the API error.
     */
    override fun showBluetoothConnectionProgress(needShow: Boolean) {
        if (needShow) {
            bluetoothProgressLayout.visibility = View.VISIBLE
            insuranceLayout.visibility = View.GONE
            buttonUnlock.isEnabled = false
            editTextBikeNumber.isEnabled = false
        }
        else {
            bluetoothProgressLayout.visibility = View.GONE
            insuranceLayout.visibility = View.VISIBLE
            findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.GONE
            buttonUnlock.isEnabled = true
            editTextBikeNumber.isEnabled = true
        }
    }

    override fun showLocationError() {
        val message = getString(R.string.location_undefined_error_message)
        AlertDialog.Builder(this)
            .setTitle(R.string.attention_title_text)
            .setMessage(TraceIdUtil.appendTraceId(message))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The dialog's only button is the cancel button. It opens OpenByQrCodeActivity at the given
     * coordinates and closes this screen.
     */
    override fun showRedirectToNearestVehicle(latitude: Double, longitude: Double, message: String) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(message)
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                startActivity<OpenByQrCodeActivity>("latitude" to latitude, "longitude" to longitude, "from_activity" to "EnterVehicleNumberActivity")
                finish()
            })
            .show()
    }

    override fun showNeedReplenishAccount() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.attention_title_text)
            .setMessage(getString(R.string.not_money))
            .setPositiveButton(R.string.ok_text, DialogInterface.OnClickListener { _, _ ->
                //nothing to do
            })
            .show()
    }

    /**
     * The rate block is replaced by the error text until the next edit or unlock tap hides it.
     */
    override fun showServerError(error: String) {
        findViewById<ConstraintLayout>(R.id.insuranceLayout)!!.visibility = View.GONE
        findViewById<TextView>(R.id.apiErrorInfoView)!!.visibility = View.VISIBLE
        findViewById<TextView>(R.id.apiErrorInfoView)!!.text = error
    }

    /**
     * The current number is shared by the mask listeners, the scan callback, the service
     * connection and the GATT receiver, which all read it with an empty-string fallback.
     */
    var vehicleNumber: String? = null
    private var camera: Camera? = null
    private var params: Camera.Parameters? = null

    // BLE code start
    var mDeviceName: String? = null
    var mDeviceAddress: String? = null
    private var mHandlerTimeOut: Handler? = null
    private val BLUETOOTH_TIME: Long = 30000 //30 sec
    /**
     * The scan time in milliseconds after which scanLeDevice's posted runnable stops a scan that
     * found nothing.
     */
    private val SCAN_PERIOD: Long = 20000
    private var mDeviceKey: ByteArray? = null
    /**
     * True between startLeScan and whichever comes first of a match, the timeout or onPause.
     */
    var mScanning: Boolean = false
    private var mHandler: Handler? = null
    private var mConnected = false
    var mBluetoothAdapter: BluetoothAdapter? = null
    var mTomskBLEService: TomskBLEService? = null
    private var mServiceBound = false
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null
    var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    /**
     * Once the service binds, it is initialized, asked to connect to mDeviceAddress and given the
     * current number. The address may still be unset if no device has been found yet.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            Log.e(TAG, "onServiceConnected")
            mTomskBLEService = (service as TomskBLEService.LocalBinder).service
            if (!mTomskBLEService!!.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth")
            }
            mTomskBLEService!!.connect(mDeviceAddress)
            mTomskBLEService!!.setUpBike(vehicleNumber ?: "")
        }

        // Clearing the reference makes the scan callback and the mask listeners skip service calls
        // until the service is bound again.
        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.e(TAG, "onServiceDisconnected: ${componentName.toShortString()}")
            mTomskBLEService = null
        }
    }
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (TomskBLEService.ACTION_GATT_CONNECTED == action) {
                mConnected = true
            } else if (TomskBLEService.ACTION_GATT_DISCONNECTED == action) {
                // On a disconnect the receiver immediately asks the service to reconnect to the
                // same address with the same number.
                mConnected = false
                mTomskBLEService!!.connect(mDeviceAddress)
                mTomskBLEService!!.setUpBike(vehicleNumber ?: "")
            } else if (TomskBLEService.ACTION_GATT_SERVICES_DISCOVERED == action) {
                // Subscribes to the device key and both status characteristics.
                var characteristicD = mTomskBLEService!!.getCharacteristic(
                        SampleGattAttributes.mainService,
                        UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_DEVICE_KEY)
                )
                var notificationResult = mTomskBLEService!!.setCharacteristicNotification(characteristicD, true)
                Log.d(TAG, "CLIENT_CHARACTERISTIC_DEVICE_KEY_SUCCESS: $notificationResult")

                characteristicD = mTomskBLEService!!.getCharacteristic(
                    SampleGattAttributes.mainService,
                    SampleGattAttributes.UUID_CHARACTERISTIC_STATUS1
                )
                notificationResult = mTomskBLEService!!.setCharacteristicNotification(characteristicD, true)
                Log.d(TAG, "CLIENT_CHARACTERISTIC_STATUS1_SUCCESS: $notificationResult")

                characteristicD = mTomskBLEService!!.getCharacteristic(
                    SampleGattAttributes.mainService,
                    SampleGattAttributes.UUID_CHARACTERISTIC_STATUS2
                )
                notificationResult = mTomskBLEService!!.setCharacteristicNotification(characteristicD, true)
                Log.d(TAG, "CLIENT_CHARACTERISTIC_STATUS2_SUCCESS: $notificationResult")
            } else if (TomskBLEService.ACTION_DATA_AVAILABLE == action) {
                // Passes the lock status and the device key to the presenter.
                val full_status = intent.getStringExtra(TomskBLEService.EXTRA_STATUS_DATA)
                // A non-empty status string goes to the presenter together with the unlock button,
                // so the presenter can change the button's state.
                if (full_status!!.length > 0) {
                    Log.d(TAG, "full_status: $full_status")
                    presenter.sendStatus(
                        findViewById(R.id.buttonUnlock)!!,
                        full_status
                    )
                }
                // A non-empty device key becomes the presenter's token through convertByteToInt.
                // onCodeEntered is then repeated with the current insurance choice, so the unlock
                // continues without another tap.
                mDeviceKey = intent.getByteArrayExtra(TomskBLEService.EXTRA_DATA)
                if (mDeviceKey != null && mDeviceKey!!.size > 0) {
                    Log.d(TAG, "device key:" + mDeviceKey!!)
                    presenter.setBluetoothToken(mTomskBLEService!!.convertByteToInt(mDeviceKey!!))
                    presenter.onCodeEntered(findViewById<SwitchCompat>(R.id.switch_insurance)!!.isChecked)
                }
            } else if (TomskBLEService.ACTION_DATA_ON_CHARACTERISTIC_WRITE == action) {
                // The write result is only logged; nothing here acts on it.
                val writeCharacteristicOk = intent.getBooleanExtra(TomskBLEService.EXTRA_WRITE_CHARACTERISTIC_OK, false)
                Log.d(TAG, "writeCharacteristicOk: " + writeCharacteristicOk)
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                Log.i(TAG, "New bond state: " + intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 0))
            }
        }
    }

    /**
     * Writes the hash as four big-endian bytes to the hash characteristic. After 1500 ms it asks
     * the service to open the lock and closes the activity whether or not the open succeeded. The
     * delay lets the hash write go out before the open command.
     */
    override fun writeBluetoothTokenHash(bluetoothTokenHash: Int) {

            var result = false
            var characteristic = mTomskBLEService!!.getCharacteristic(
                SampleGattAttributes.mainService,
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_HASH)
            )
            characteristic.setValue(bluetoothTokenHash.toByteArray())
            result = mTomskBLEService!!.writeCharacteristic(characteristic)
            Log.d(TAG, "CLIENT_CHARACTERISTIC_HASH_SUCCESS: $result")

            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {

                    result = mTomskBLEService?.openLock() ?: false
                    Log.d(TAG, "CLIENT_CHARACTERISTIC_CLIENT_COMAND_OPEN_SUCCESS: $result")
                    finish()
                }
            }, 1500)

    }

    /**
     * Splits the Int into four bytes, most significant first. For example, 0x01020304 gives [1, 2,
     * 3, 4], and -1 gives four bytes of 0xFF.
     */
    fun Int.toByteArray():ByteArray {
        val b = ByteArray(4)
        b[0] = (this shr 24).toByte()
        b[1] = (this shr 16).toByte()
        b[2] = (this shr 8).toByte()
        b[3] = this.toByte()
        return b
    }

    /**
     * Lists the five service actions the receiver handles. onResume registers it with this filter.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(TomskBLEService.ACTION_GATT_CONNECTED)
        intentFilter.addAction(TomskBLEService.ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(TomskBLEService.ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(TomskBLEService.ACTION_DATA_AVAILABLE)
        intentFilter.addAction(TomskBLEService.ACTION_DATA_ON_CHARACTERISTIC_WRITE)
        return intentFilter
    }

    /**
     * Enabling posts the stop first, so a scan that finds nothing still ends after SCAN_PERIOD.
     * Disabling checks the adapter for null because onPause runs even when onCreate returned early
     * without an adapter.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler!!.postDelayed(object : Runnable {
                override fun run() {
                    mScanning = false
                    mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
                }
            }, SCAN_PERIOD)
            mScanning = true
            mBluetoothAdapter!!.startLeScan(mLeScanCallback)
        } else {
            mScanning = false
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter!!.stopLeScan(mLeScanCallback)
            }
        }
    }

    /**
     * Torch mode needs the new parameters applied and the preview running. Any camera failure is
     * logged to analytics instead of being thrown.
     */
    private fun onFlashLight() {
        try {
            params = camera?.getParameters()
            params?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            camera?.setParameters(params)
            camera?.startPreview()
        } catch (e: Exception) {
            AnalyticServiceProvider.instance.logError(error = e)
        }

    }

    /**
     * This mirrors onFlashLight: the flash is set off and the preview stopped, and failures are
     * logged to analytics.
     */
    private fun offFlashLight() {
        try {
            params = camera?.getParameters()
            params?.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera?.setParameters(params)
            camera?.stopPreview()
        } catch (e: Exception) {
            AnalyticServiceProvider.instance.logError(error = e)
        }

    }

    companion object {
        /**
         * The flash-mode string that onStop compares against the camera's current mode.
         */
        const val TORCH = "torch"
    }

    /**
     * The tip is hidden while the keyboard is open and shown again when it closes.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            this.tipContainer.visibility = View.GONE
        } else {
            this.tipContainer.visibility = View.VISIBLE
        }
    }

    private fun getGlobalListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener): ViewTreeObserver.OnGlobalLayoutListener {

        return object : ViewTreeObserver.OnGlobalLayoutListener {
            private val rect = Rect()
            private val defaultKeyboardHeightDP = 100
            /**
             * The threshold is 100 dp, plus 48 dp from Lollipop on, so 148 dp. At a density of 3.0
             * that is 444 px.
             */
            private val EstimatedKeyboardDP =
                defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0

            private var alreadyOpen: Boolean = false

            override fun onGlobalLayout() {

                val estimatedKeyboardHeight =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        EstimatedKeyboardDP.toFloat(),
                        parentView.resources.displayMetrics
                    )
                            .toInt()

                parentView.getWindowVisibleDisplayFrame(rect)
                // The keyboard counts as open when the root height minus the visible frame height
                // reaches the threshold. For example, 2400 px minus 1500 px is 900 px, which is at
                // least 444 px, so it is open.
                val isKeyboardOpen =
                    parentView.rootView.height - (rect.bottom - rect.top) >= estimatedKeyboardHeight

                // Layout passes fire often, so the listener is told only when the open or closed
                // state actually flips.
                if (isKeyboardOpen == alreadyOpen) {
                    Log.i(
                        "Keyboard state", "Ignoring global layout change...")
                    return
                }

                alreadyOpen = isKeyboardOpen
                onKeyboardVisibilityListener.onVisibilityChanged(alreadyOpen)
            }

        }
    }

    // The registered listener is kept so that the same instance can be removed later.
    private var keyboardGlobalListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Storing the listener lets removeGlobalListener pass the same instance to the view tree
     * observer in onDestroy.
     */
    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        val listener = getGlobalListener(onKeyboardVisibilityListener)
        keyboardGlobalListener = listener
        parentView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun removeGlobalListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        // Removes only a listener that was added, so this is a no-op when onCreate stopped before
        // registering one.
        keyboardGlobalListener?.let { parentView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        keyboardGlobalListener = null
    }
}
