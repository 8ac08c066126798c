/*
 * Receives card details or a Google Pay request from CardDataView.
 */
package ru.altavan.app.cloud_payments

interface CardDataViewListener {
    fun makeCharge(cardNumber: String, expDate: String, cvv: String, holderName: String, amount: Double, currency: String, desc: String)
    fun clickGPay()
}
