/*
 * Retrofit sign-in calls: a form-encoded token request built from a caller-supplied field map, and
 * an SMS code request. Each returns a Single that emits one parsed body or an error.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.altavan.app.data.api.model.AuthResponse
import ru.altavan.app.data.api.model.SendSmsRequestBody
import ru.altavan.app.data.api.model.SmsResponse

interface BikesharingAuthService {

    @FormUrlEncoded
    @POST("/connect/token")
    @Headers("TokenNeeded: lang")
    fun auth(@FieldMap map: Map<String, String>): Single<AuthResponse>

    @POST("mobile/code")
    @Headers("TokenNeeded: client")
    fun sendSms(@Body model: SendSmsRequestBody): Single<SmsResponse>


}
