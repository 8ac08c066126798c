/*
 * Response body whose only field reports whether the promo request succeeded.
 */
package ru.altavan.app.data.api.model.wallet.promocode

data class PromoCodeResponseBody(val success: Boolean)
