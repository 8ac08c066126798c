/*
 * Retrofit calls that post a lock status and request a hash, both under the password token header.
 * status yields only completion, while getHash emits the parsed Bluetooth token response.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.altavan.app.data.api.model.BluetoothTokenResponse
import ru.altavan.app.data.api.model.HashRequestBody
import ru.altavan.app.data.api.model.StatusRequestBody

interface BikesharingDriverLockService {

    @POST("Status")
    @Headers("TokenNeeded: password")
    fun status(@Body body: StatusRequestBody): Completable

    @POST("Hash")
    @Headers("TokenNeeded: password")
    fun getHash(@Body body: HashRequestBody) : Single<BluetoothTokenResponse>
}
