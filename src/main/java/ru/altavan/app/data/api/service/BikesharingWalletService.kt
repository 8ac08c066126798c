/*
 * Declares one Retrofit call that posts a promo code to profile/promocode with the password
 * TokenNeeded header. It returns the parsed server reply as a Single.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeRequestBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeResponseBody

interface BikesharingWalletService {

    @Headers("TokenNeeded: password")
    @POST("profile/promocode")
    fun activatePromoCode(@Body body: PromoCodeRequestBody): Single<PromoCodeResponseBody>
}
