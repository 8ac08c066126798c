/*
 * Retrofit calls, under the password token, that read tracker info by id and post hash and status
 * bodies for this lock type. Each Single emits one parsed response or an error.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import ru.altavan.app.data.api.model.HashOfoBodyRequest
import ru.altavan.app.data.api.model.OfoLockInfoResponse
import ru.altavan.app.data.api.model.OfoLockStatusRequest
import ru.altavan.app.data.api.model.OfoLockStatusResponse
import ru.altavan.app.data.api.model.TrackerInfoResponse

interface BikesharingOfoLockService {

    @GET("Trackers/{id}")
    @Headers("TokenNeeded: password")
    fun getLockInfo(@Path("id") id: String): Single<TrackerInfoResponse>

    @POST("Hash")
    @Headers("TokenNeeded: password")
    fun sendHash(@Body hashBodyRequest: HashOfoBodyRequest?): Single<OfoLockInfoResponse>

    @POST("Status")
    @Headers("TokenNeeded: password")
    fun sendStatus(@Body ofoLockStatus: OfoLockStatusRequest): Single<OfoLockStatusResponse>
}
