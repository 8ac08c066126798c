/*
 * Runs the SMS code entry screen: it reads the phone number, region and code length from the
 * launching intent, limits the input field to that length and hands the code to
 * EnterSmsCodePresenter once it is complete. Codes can also arrive through the SMS Retriever API
 * and a broadcast receiver, which writes them into the same field and so follow the same
 * submission path. The presenter runs a countdown that keeps the new-code button disabled, and a
 * successful login opens SplashActivity in a fresh task.
 */
package ru.altavan.app.ui.login.sms_code

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import kotlinx.android.synthetic.main.activity_enter_sms_code.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.App
import ru.altavan.app.Logger
import ru.altavan.app.R
import ru.altavan.app.broadcast_receiver.MySMSBroadcastReceiver
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.SplashActivity
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.utils.PhoneNumberUtil

/**
 * Keys for the launching intent's extras; this screen reads the phone, code length and region
 * keys.
 */
const val EXTRA_PHONE = "phone_extra"
const val EXTRA_COUNTRY_CODE = "country_code_extra"
const val EXTRA_CODE_LENGTH = "code_length_extra"
const val EXTRA_PHONE_REGION = "phone_region_extra"
const val EXTRA_COUNTRY_NAME = "country_name_extra"

class EnterSmsCodeActivity : BaseActivity(), EnterSmsCodeView, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MySMSBroadcastReceiver.OTPReceiveListener {

    private val RC_HINT = 2

    private var phoneNumber = ""
    private var region = ""
    private var countryCode = -1
    private var countryName = ""

    /**
     * Registered on the application context, so it stays registered past the activity unless
     * unregistered explicitly; smsReceiverRegistered prevents unregistering it twice.
     */
    val smsBroadcast = MySMSBroadcastReceiver()

    private var smsReceiverRegistered = false

    @InjectPresenter
    lateinit var presenter: EnterSmsCodePresenter

    /**
     * Moxy calls this when it needs a new presenter; the phone extra is required and the !! throws
     * if it is missing, while the code length defaults to 4.
     */
    @ProvidePresenter
    fun providePresenter(): EnterSmsCodePresenter {
        val phoneNumber = intent.getStringExtra(EXTRA_PHONE)!!
        val smsLength = intent.getIntExtra(EXTRA_CODE_LENGTH, 4)

        return EnterSmsCodePresenter(phoneNumber, smsLength, AnalyticServiceProvider.instance)
    }

    override fun savePhoneNumberAndRegion() {
        StorageRepositoryImpl.putPhoneNumber(phoneNumber)
    }

    /**
     * CLEAR_TASK with NEW_TASK makes SplashActivity the root of a new task, so Back cannot return
     * to the login screens.
     */
    override fun startMainScreen() {
        val intent = Intent(this@EnterSmsCodeActivity, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("Source", "EnterSmsCodeActivity")
        startActivity(intent)
    }

    /**
     * Clearing the field lets the text watcher fire again once a full code is retyped.
     */
    override fun showWrongSmsCodeError() {
        editTextSmsCode.editableText.clear()
        error(getString(R.string.wrong_sms_code_error))
    }

    override fun showUserBlockedError() {
        editTextSmsCode.editableText.clear()
        error(getString(R.string.user_blocked_error))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_sms_code)

        setSupportActionBar(toolbar)

        buttonNewCode.setOnClickListener {
            presenter.onNewSmsRequested()
        }

        val smsLength = intent.getIntExtra(EXTRA_CODE_LENGTH, 4)
        phoneNumber = intent.getStringExtra(EXTRA_PHONE)!!
        region = intent.getStringExtra(EXTRA_PHONE_REGION) ?: ""

        // The length filter caps input at smsLength, so the watcher's equality check is met
        // exactly when the code is complete; the hint has one dash per digit, for example four
        // dashes for length 4.
        editTextSmsCode.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(smsLength))
        phoneNumberVerification.text = getString(R.string.request_sms_code_to_text) + "\n" + PhoneNumberUtil.getFormattedPhoneNumber(this, phoneNumber, region)
        editTextSmsCode.hint = formattedHintText(smsLength)

        editTextSmsCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Submits on every edit that leaves exactly smsLength characters, including
                    // the programmatic setText in onOTPReceived.
                    if (s.length == smsLength)
                        presenter.onCodeEntered(editTextSmsCode.text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Starts the retriever, attaches this activity as the OTP listener, then registers the
        // receiver for the retrieved-SMS action and starts the presenter's countdown.
        startSMSListener()
        smsBroadcast.initOTPListener(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        applicationContext.registerReceiver(smsBroadcast, intentFilter)
        smsReceiverRegistered = true
        presenter.startSmsTimer()
    }

    /**
     * Detaches the listener first so no callback reaches a destroyed activity, then unregisters
     * only if onOTPReceived has not already done so.
     */
    override fun onDestroy() {
        smsBroadcast.unbindOTPListener()
        if (smsReceiverRegistered) {
            applicationContext.unregisterReceiver(smsBroadcast)
            smsReceiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * Unregisters after the first code so later broadcasts are ignored; setting the text goes
     * through the watcher, which submits the code when its length matches.
     */
    override fun onOTPReceived(otp: String) {

        if (smsReceiverRegistered) {
            applicationContext.unregisterReceiver(smsBroadcast)
            smsReceiverRegistered = false
        }
        editTextSmsCode.setText(otp)
        editTextSmsCode.setSelection(otp.length)
        // The code itself is masked so it never reaches the log
        Logger.writeCommonDebugLog("OTP Received", "*".repeat(otp.length));
    }

    override fun onOTPTimeOut() {
        error(getString(R.string.otp_time_out_error))
    }

    /**
     * Ticks run from 0 to TIMER_VALUE; tick 14 shows 59 - 14 = 45 seconds as 00:45 on a grey,
     * unclickable button, and tick 59 restores the request text and enables it.
     */
    override fun updateSmsTime(timeSeconds: Long) {
        if ((timeSeconds).toInt() == TIMER_VALUE) {
            buttonNewCode.text = getString(R.string.request_a_new_code_text)
            buttonNewCode.setTextColor(ContextCompat.getColor(App.context, R.color.colorPrimary))
            buttonNewCode.isClickable = true
        } else {
            buttonNewCode.text = getString(R.string.request_a_new_code_message) + " " + String.format("%02d:%02d", (TIMER_VALUE - timeSeconds) / 60, (TIMER_VALUE - timeSeconds) % 60)
            buttonNewCode.setTextColor(ContextCompat.getColor(App.context, R.color.grey))
            buttonNewCode.isClickable = false
        }
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only logs whether the retriever started; on failure the code has to be typed by hand.
     */
    private fun startSMSListener() {
        val mClient = SmsRetriever.getClient(this)
        val task = mClient.startSmsRetriever()
        task.addOnSuccessListener { Logger.writeCommonDebugLog("SmsRetriever", "SMS Retriever starts") }

        task.addOnFailureListener { Logger.writeCommonDebugLog("SmsRetriever", "SCannot Start SMS Retriever") }
    }

    private fun formattedHintText(count: Int): String = (1..count).fold(initial = "") { acc, _ ->
        acc + "—"
    }
}
