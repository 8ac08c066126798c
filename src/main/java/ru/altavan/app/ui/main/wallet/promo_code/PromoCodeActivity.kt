/*
 * Lets the user type a promo code and submit it. The Activate button tracks whether the field is
 * empty, a tap sends the text to the presenter, and the success callback closes the screen with
 * RESULT_OK. Moxy creates the presenter through providePresenter and injects it into the presenter
 * field. Its pending requests are disposed in onDestroy.
 */
package ru.altavan.app.ui.main.wallet.promo_code

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_promo_code.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.R
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.ui.base.BaseActivity

class PromoCodeActivity : BaseActivity(), PromoCodeView {
    @InjectPresenter
    lateinit var presenter: PromoCodePresenter

    @ProvidePresenter
    fun providePresenter(): PromoCodePresenter {
        return PromoCodePresenter(AnalyticServiceProvider.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = getString(R.string.activate_promo_code)

        promoCodeLayout.hint = getString(R.string.do_enter_promo_code)
        promoCodeField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs again on every edit: typing one character enables the button, and deleting
                // the last character disables it.
                buttonActivate.isEnabled = s!!.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Log.d("111", "111")
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d("111", "111")
            }
        })

        buttonActivate.setOnClickListener {
            // The text is sent exactly as typed, with no trimming.
            presenter.activatePromoCode(promoCodeField.text.toString())
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets RESULT_OK with no extras and closes the screen, which returns control to the activity
     * that started it for a result.
     */
    override fun onBackToMyWallet(bonus: String) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // Cancels promo-code requests that are still in flight before the activity goes away.
        presenter.onDetach()
        super.onDestroy()
    }
}
