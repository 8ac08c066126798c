/*
 * Collects bank card details in a form, checks them when the next button is pressed and hands them
 * to a CardDataViewListener set by the host. The fields exist only after onFinishInflate inflates
 * the layout, which happens when the view itself is inflated from XML, and its context must be an
 * Activity.
 */
package ru.altavan.app.cloud_payments

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import kotlinx.android.synthetic.main.card_data_view.view.*

import ru.altavan.app.R
import ru.altavan.app.data.repository.ConfigRepositoryProvider

class CardDataView : LinearLayout {

    private var cardDataViewListener: CardDataViewListener? = null
    private var isNameRequiredForBankCardOperations = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        (context as Activity).layoutInflater.inflate(R.layout.card_data_view, this)
        setupView()
    }

    /**
     * Checks fields in order and stops at the first failure, so at most one error shows at a time;
     * lengths count the raw text, so spaces typed into the card number count toward the 16.
     */
    private fun validate(): Boolean {
        if (editTextCardNumber.text!!.length < 16) {
            editTextCardNumber.error = context.getString(R.string.enter_card_number)
            return false
        }

        if (editTextExpireDate.text!!.length < 4) {
            editTextExpireDate.error = context.getString(R.string.enter_exp)
            return false
        }

        if (editTextCvc.text!!.length < 3) {
            editTextCvc.error = context.getString(R.string.enter_cvv)
            return false
        }

        if (isNameRequiredForBankCardOperations) {
            if (editTextCardHolder.text!!.isEmpty()) {
                editTextCardHolder.error = context.getString(R.string.enter_card_holder_name)
                return false
            }
        }
        return true
    }

    private fun setupView() {
        // Read once at setup; when false the holder field is hidden and skipped by validate, but
        // its text is still passed on.
        isNameRequiredForBankCardOperations = ConfigRepositoryProvider.instance.getIsNameRequiredForBankCardOperations()
        if (!isNameRequiredForBankCardOperations) {
            editTextCardHolder.visibility = View.GONE
        }
        btnNext.setOnClickListener {
            if (validate()) {
                if (cardDataViewListener != null) {
                    // Whitespace is stripped from the card number and slashes from the expiry, so
                    // MM/YY arrives as MMYY; nothing is sent when no listener is set.
                    cardDataViewListener!!.makeCharge(editTextCardNumber.text.toString().replace("\\s".toRegex(), ""),
                        editTextExpireDate.text.toString().replace("/".toRegex(), ""),
                        editTextCvc.text.toString(),
                        editTextCardHolder.text.toString(),
                        10.0, "RUB", "desc")
                }
            }
        }

        btnGPay.setOnClickListener {
            cardDataViewListener!!.clickGPay()
        }
    }

    fun setCardDataViewListener(cardDataViewListener: CardDataViewListener) {
        this.cardDataViewListener = cardDataViewListener
    }
}
