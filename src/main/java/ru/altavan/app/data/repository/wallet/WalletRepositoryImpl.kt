/*
 * Implements WalletRepository by sending each promo code request to a different service. Plain
 * activation goes to BikesharingProfileService, and activation from payment goes to
 * BikesharingPaymentService. Each call fetches its service from ApiFactory and returns the Single
 * unchanged.
 */
package ru.altavan.app.data.repository.wallet

import io.reactivex.Single
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeRequestBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeResponseBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoPaymentResponse
import ru.altavan.app.data.api.service.BikesharingPaymentService
import ru.altavan.app.data.api.service.BikesharingProfileService

class WalletRepositoryImpl : WalletRepository {

    override fun activatePromoCode(body: PromoCodeRequestBody): Single<PromoCodeResponseBody> {
        val service = ApiFactory.getRetrofit(BikesharingProfileService::class.java)
        return service.activatePromoCode(body)
    }
    /**
     * Uses the same body type as activatePromoCode but gets back a PromoPaymentResponse.
     */
    override fun activatePromoCodeFromPayment(body: PromoCodeRequestBody): Single<PromoPaymentResponse> {
        val service = ApiFactory.getRetrofit(BikesharingPaymentService::class.java)
        return service.activatePromoCodeFromPayment(body)
    }

}
