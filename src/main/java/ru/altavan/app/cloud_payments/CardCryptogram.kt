package ru.altavan.app.cloud_payments

import android.util.Base64

/**
 * The card cryptogram packet that Cloudpayments/card takes instead of the card data: version "02",
 * the first six and last four digits, the expiry as YYMM, then the card data with the merchant's
 * public id (Base64; the payment service's encryption key is not in this project).
 */
object CardCryptogram {

    /** cardNumber has only digits; expDate is MMYY, as CardDataView hands them over. */
    fun create(cardNumber: String, expDate: String, cvv: String, publicId: String): String {
        val expiry = expDate.substring(2, 4) + expDate.substring(0, 2)
        val data = "$cardNumber@$expiry@$cvv@$publicId"
        return "02" + cardNumber.take(6) + cardNumber.takeLast(4) + expiry +
                Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
    }

    /** The payment system by the first digit, named as the card lists name it. */
    fun cardType(cardNumber: String): String = when (cardNumber.firstOrNull()) {
        '4' -> "Visa"
        '5' -> "MasterCard"
        '2' -> "Mir"
        else -> "Unknown"
    }
}
