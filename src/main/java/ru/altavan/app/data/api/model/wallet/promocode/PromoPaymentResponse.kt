/*
 * Pairs a promo code with its Bonus and a success flag.
 */
package ru.altavan.app.data.api.model.wallet.promocode

data class PromoPaymentResponse(
    val promoCode: String,
    val bonus: Bonus,
    val succeeded: Boolean
)
