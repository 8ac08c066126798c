/*
 * Request body holding the single promo code string being submitted.
 */
package ru.altavan.app.data.api.model.wallet.promocode

data class PromoCodeRequestBody(val promoCode: String)
