/*
 * Collects the rider's consent to four agreement checkboxes, then reveals a phone-number form
 * whose country comes from a separate selection screen. Ticking all four boxes calls onClickMore,
 * which flips isRotate and swaps the top agreements block for the bottom phone block; unticking
 * any box brings the top block back. The country code picker validates the typed number, and the
 * next button is enabled only while that number is valid; its click hands the full number to the
 * presenter. When the presenter reports a sent code, the activity opens the SMS code screen with
 * the phone, the code length and the region.
 */
package ru.altavan.app.ui.login.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.hbb20.CountryCodePicker

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import org.jetbrains.anko.internals.AnkoInternals

import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.data.api.model.SmsResponse
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.login.country.CountrySelectionActivity
import ru.altavan.app.ui.login.sms_code.EXTRA_PHONE_REGION
import ru.altavan.app.ui.login.sms_code.EnterSmsCodeActivity

/**
 * Request code that onActivityResult matches to recognise the country screen's reply.
 */
private const val REQUEST_COUNTRY = 1

class EnterPhoneActivity : BaseActivity(), EnterPhoneView {

    @InjectPresenter
    lateinit var presenter: EnterPhonePresenter

    /**
     * Moxy calls this to build the presenter with the shared analytics service instance; the
     * generated binder routes presenter creation here.
     */
    @ProvidePresenter
    fun providePresenter(): EnterPhonePresenter =
        EnterPhonePresenter(AnalyticServiceProvider.instance)

    private lateinit var registrationTop: LinearLayout
    private lateinit var registrationBottom: LinearLayout
    private lateinit var agreementCheck: CheckBox
    private lateinit var useYearOldCheck: CheckBox
    private lateinit var useHelmetCheck: CheckBox
    private lateinit var useWorkingTransportCheck: CheckBox
    /**
     * True while the phone block is shown; onClickMore flips it on every call, so it matches the
     * screen only when each switch between the blocks goes through that method.
     */
    private var isRotate = false
    private lateinit var ccp: CountryCodePicker
    private lateinit var phoneNumber: EditText
    private lateinit var check: ImageView
    private lateinit var countryCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_phone)

        AmplitudeLogger.viewLoginScreenLog()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        registrationTop = findViewById(R.id.registration_top)!!
        registrationBottom = findViewById(R.id.registration_bottom)!!
        agreementCheck = findViewById(R.id.agreement_check)!!
        useYearOldCheck = findViewById(R.id.over_year_old_check)!!
        useHelmetCheck = findViewById(R.id.use_your_helmet_check)!!
        useWorkingTransportCheck = findViewById(R.id.use_working_transport_check)!!
        ccp = findViewById(R.id.ccp)!!
        phoneNumber = findViewById(R.id.editText_carrierNumber)!!
        check = findViewById(R.id.check)!!
        countryCode = findViewById(R.id.country_code)!!

        // Binding the edit text lets the picker format and validate what is typed against the
        // selected country; the validity listener below depends on this.
        ccp.registerCarrierNumberEditText(phoneNumber)
        countryCode.text = ccp.selectedCountryCodeWithPlus

        // All four boxes run the same check: once every box is ticked the phone block opens, and
        // any untick restores the agreements block without touching isRotate.
        agreementCheck.setOnCheckedChangeListener { _, _ ->
            if (onCheckAgreements())
                onClickMore()
            else {
                registrationTop.visibility = View.VISIBLE
                registrationBottom.visibility = View.GONE
            }
        }
        useYearOldCheck.setOnCheckedChangeListener { _, _ ->
            if (onCheckAgreements())
                onClickMore()
            else {
                registrationTop.visibility = View.VISIBLE
                registrationBottom.visibility = View.GONE
            }
        }
        useHelmetCheck.setOnCheckedChangeListener { _, _ ->
            if (onCheckAgreements())
                onClickMore()
            else {
                registrationTop.visibility = View.VISIBLE
                registrationBottom.visibility = View.GONE
            }
        }
        useWorkingTransportCheck.setOnCheckedChangeListener { _, _ ->
            if (onCheckAgreements())
                onClickMore()
            else {
                registrationTop.visibility = View.VISIBLE
                registrationBottom.visibility = View.GONE
            }
        }
        ccp.setOnCountryChangeListener {
            countryCode.text = ccp.selectedCountryCodeWithPlus
        }
        // The country is chosen on the app's own list screen; its result sets the picker.
        ccp.overrideClickListener {
            startActivityForResult(Intent(this, CountrySelectionActivity::class.java), REQUEST_COUNTRY)
        }

        // Each change in validity toggles the next button and the tick icon together, so an
        // invalid number cannot be submitted from this screen.
        ccp.setPhoneNumberValidityChangeListener { isValid ->
            if (isValid) {
                findViewById<Button>(R.id.buttonNext)!!.isEnabled = true
                check.visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.buttonNext)!!.isEnabled = false
                check.visibility = View.GONE
            }
        }

        findViewById<Button>(R.id.buttonNext)!!
            .setOnClickListener {
                // fullNumber joins the selected country code with the typed digits, and the
                // presenter receives this single string.
                val number = ccp.fullNumber
                presenter.onSubmitClick(number)
            }

        findViewById<TextView>(R.id.textViewAgreement)!!
            .setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://bikerental.example/docs/accession.html")
                    )
                )
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow acts only when all four boxes are ticked: unticking them fires their
            // listeners, which show the agreements block, and onClickMore then flips isRotate back
            // and restores the registration title. Otherwise the event is still consumed and
            // nothing changes.
            android.R.id.home -> {
                if (onCheckAgreements()) {
                    registrationTop.visibility = View.VISIBLE
                    registrationBottom.visibility = View.GONE
                    agreementCheck.isChecked = false
                    useYearOldCheck.isChecked = false
                    useHelmetCheck.isChecked = false
                    useWorkingTransportCheck.isChecked = false
                    onClickMore()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Toggles between the agreements block and the phone input block
    private fun onClickMore() {
        // Flipping first means the branch reflects the new state: going from false to true shows
        // the phone block and logs the phone screen view.
        isRotate = !isRotate
        if (isRotate) {

            AmplitudeLogger.viewPhoneScreenLog()

            ViewAnimation.showIn(registrationBottom)
            registrationTop.visibility = View.GONE
            val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
            toolbar.title = getString(R.string.enter_phone_hint)

        } else {
            ViewAnimation.showOut(registrationTop)
            registrationBottom.visibility = View.GONE
            val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
            toolbar.title = getString(R.string.registration_title)
        }
    }

    /**
     * True only when every one of the four boxes is ticked; all four listeners and the up arrow
     * branch on this.
     */
    private fun onCheckAgreements(): Boolean {
        return agreementCheck.isChecked && useYearOldCheck.isChecked && useHelmetCheck.isChecked &&
                useWorkingTransportCheck.isChecked
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed choice is applied, and a cancelled selection keeps the current country.
        // The reply must carry a Country under the "country" key, whose code then selects the
        // picker's country.
        if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK) {
            ccp.setCountryForNameCode((data!!.getSerializableExtra("country") as Country).code)
        }
    }

    /**
     * Called by the presenter after a code is sent; the SMS screen receives the phone as
     * submitted, the expected code length and the picker's region name code.
     */
    override fun showEnterSmsCodeScreen(phone: String, smsCodeInfo: SmsResponse) {
        AnkoInternals.internalStartActivity(
            this,
            EnterSmsCodeActivity::class.java,
            arrayOf(
                "phone_extra" to phone,
                "code_length_extra" to smsCodeInfo.codeLength,
                EXTRA_PHONE_REGION to ccp.selectedCountryNameCode
            )
        )
    }

    override fun showWrongPhoneError() {
        error(getString(R.string.wrong_phone_error))
    }

}
