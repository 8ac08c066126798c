/*
 * Retrofit calls for the rider's profile, all under the password token: read it, save fields,
 * email and passport photo, activate a promo code, accept the terms and register the device. Only
 * getProfile and activatePromoCode parse a body; the rest are Completables that report only
 * success or failure.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.altavan.app.data.api.model.DeviceInfoRequestBody
import ru.altavan.app.data.api.model.PassportPhotoRequestBody
import ru.altavan.app.data.api.model.ProfileEmailRequestBody
import ru.altavan.app.data.api.model.ProfileRequestBody
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeRequestBody
import ru.altavan.app.data.api.model.wallet.promocode.PromoCodeResponseBody

interface BikesharingProfileService {

    @GET("profile")
    @Headers("TokenNeeded: password")
    fun getProfile(): Single<ProfileResponse>

    @POST("profile")
    @Headers("TokenNeeded: password")
    fun saveProfile(@Body body: ProfileRequestBody): Completable

    @POST("profile/email")
    @Headers("TokenNeeded: password")
    fun saveEmail(@Body body: ProfileEmailRequestBody): Completable

    @POST("profile/passportphoto")
    @Headers("TokenNeeded: password")
    fun sendPassportPhoto(@Body body: PassportPhotoRequestBody): Completable

    /**
     * Shares the profile/promocode path with
     * BikesharingPaymentService.activatePromoCodeFromPayment, but parses a PromoCodeResponseBody.
     */
    @POST("profile/promocode")
    @Headers("TokenNeeded: password")
    fun activatePromoCode(@Body body: PromoCodeRequestBody): Single<PromoCodeResponseBody>

    /**
     * Posts no body. The Completable only tells whether the server accepted the call.
     */
    @POST("profile/agreetermsofuse")
    @Headers("TokenNeeded: password")
    fun agreeWithTermOfUse(): Completable

    @POST("profile/device")
    @Headers("TokenNeeded: password")
    fun sendDeviceInfo(@Body body: DeviceInfoRequestBody): Completable

}
