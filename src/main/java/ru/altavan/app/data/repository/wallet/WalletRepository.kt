/*
 * Declares two promo code activations that take the same request body but return different
 * response types: one general and one tied to payment.
 */
package ru.altavan.app.data.repository.wallet

import io.reactivex.Single
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeRequestBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeResponseBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoPaymentResponse

interface WalletRepository {

    fun activatePromoCode(body: PromoCodeRequestBody): Single<PromoCodeResponseBody>

    fun activatePromoCodeFromPayment(body: PromoCodeRequestBody): Single<PromoPaymentResponse>

}
