/*
 * Declares the Retrofit endpoints for finding free scooters and moving a ride through its
 * server-side steps: listing vehicles near a point, booking or cancelling, making, continuing,
 * pausing and ending an order, and sending a lock hash. Reads return an RxJava Observable or
 * Single of parsed models. Most state-changing calls return Completable, so only success or error
 * reaches the caller. Every method sets a TokenNeeded header of either client or password.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.altavan.app.data.api.model.FreeScootersResponseModel
import ru.altavan.app.data.api.model.HashOfoBodyRequest
import ru.altavan.app.data.api.model.MakeBikeOrderResponse
import ru.altavan.app.data.api.model.OpenScooterRequestBodyBl
import ru.altavan.app.data.api.model.ScooterFinishOrderRequestBody
import ru.altavan.app.data.api.model.ScooterIdentifierRequestBody
import ru.altavan.app.data.api.model.ScooterLockInfoResponse
import ru.altavan.app.data.api.model.ScooterOrderRequestBody
import ru.altavan.app.data.api.model.VehicleResponse

interface BikesharingScooterOrderingService {

    @GET("scooters/free")
    @Headers("TokenNeeded: client")
    fun getFreeScooters(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Observable<FreeScootersResponseModel>

    /**
     * Shares the orders/make path with makeOrder, but it sends an OpenScooterRequestBodyBl and
     * parses a MakeBikeOrderResponse. makeOrder sends a ScooterOrderRequestBody and keeps no
     * response body.
     */
    @POST("orders/make")
    @Headers("TokenNeeded: password")
    fun makeOrderBl(@Body body: OpenScooterRequestBodyBl): Single<MakeBikeOrderResponse>

    @GET("scooters/v2/free")
    @Headers("TokenNeeded: client")
    fun getFreeScootersV2(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("useZoneId") useZoneId: String): Observable<FreeScootersResponseModel>

    /**
     * Limits the search to radiusByMeters around the point. useBluetooth is always sent as true or
     * false, and it is false when a Kotlin caller leaves it out.
     */
    @GET("scooters/v4/free")
    @Headers("TokenNeeded: client")
    fun getFreeScootersV4(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("radiusByMeters") radiusByMeters: Double, @Query("useBluetooth") useBluetooth: Boolean = false): Observable<FreeScootersResponseModel>

    @Headers("TokenNeeded: password")
    @POST("orders/make")
    fun makeOrder(@Body bodyOrder: ScooterOrderRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("orders/continue")
    fun continueOrder(@Body bodyOrder: ScooterOrderRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("orders/wait")
    fun waitOrder(@Body bodyOrder: ScooterOrderRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("orders/end")
    fun finishOrder(@Body bodyOrder: ScooterFinishOrderRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("bookings/make")
    fun makeBooking(@Body body: ScooterOrderRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("bookings/cancel")
    fun cancelBooking(@Body body: ScooterIdentifierRequestBody): Completable

    /**
     * The identifier fills the path segment, as in scooters/free/{identifier}. Unlike the list
     * calls, this one asks for the password token.
     */
    @GET("scooters/free/{identifier}")
    @Headers("TokenNeeded: password")
    fun getFreeScooter(@Path("identifier") id: String, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("useBluetooth") useBluetooth: Boolean = false): Single<VehicleResponse>

    /**
     * Declares its result as a plain String rather than a model type.
     */
    @GET("scooters")
    @Headers("TokenNeeded: client")
    fun getScooterById(@Query("identifier") identifier: String): Single<String>

    @POST("Hash")
    @Headers("TokenNeeded: password")
    fun sendHash(@Body hashBodyRequest: HashOfoBodyRequest): Single<ScooterLockInfoResponse>
}
