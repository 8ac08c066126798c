/*
 * Retrofit calls for rides and bookings: activity, paged order history, booking, making, resuming
 * and confirming orders, free-vehicle search and an insurance PDF download. Free-vehicle lists and
 * transport models use the client token, and all other calls use password. Completable calls
 * report only success or failure.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.BikeIdentifierBlRequestBody
import ru.altavan.app.data.api.model.BikeIdentifierEndOrderRequestBody
import ru.altavan.app.data.api.model.BikeIdentifierRequestBody
import ru.altavan.app.data.api.model.FreeBikesResponse
import ru.altavan.app.data.api.model.MakeBikeOrderResponse
import ru.altavan.app.data.api.model.MakeOrderRequestBody
import ru.altavan.app.data.api.model.ModelOrderRulesResponse
import ru.altavan.app.data.api.model.OpenBikeRequestBody
import ru.altavan.app.data.api.model.OpenBikeRequestBodyBl
import ru.altavan.app.data.api.model.OrdersPageResponse
import ru.altavan.app.data.api.model.VehicleResponse

interface BikesharingOrderingService {

    @GET("activity")
    @Headers("TokenNeeded: password")
    fun getActivity(): Single<ActivitiesResponse>

    /**
     * The defaults come from Kotlin, so getOrders() sends cPage=1, iOnPage=6 and
     * order=StartDateTimeUtc:desc. A caller reading the next page passes cPage=2.
     */
    @GET("orders/my")
    @Headers("TokenNeeded: password")
    fun getOrders(
        @Query("cPage") cPage: Int = 1,
        @Query("iOnPage") iOnPage: Int = 6,
        @Query("order") order: String = "StartDateTimeUtc:desc"
    ): Single<OrdersPageResponse>

    @POST("bookings/beep")
    @Headers("TokenNeeded: password")
    fun beep(@Body body: OpenBikeRequestBody): Completable

    @POST("orders/make")
    @Headers("TokenNeeded: password")
    fun makeOrder(@Body body: OpenBikeRequestBody): Single<MakeBikeOrderResponse>

    /**
     * Posts to the same orders/make path as makeOrder but with an OpenBikeRequestBodyBl body. Both
     * calls parse a MakeBikeOrderResponse.
     */
    @POST("orders/make")
    @Headers("TokenNeeded: password")
    fun makeOrderBl(@Body body: OpenBikeRequestBodyBl): Single<MakeBikeOrderResponse>

    @POST("orders/repeatopening")
    @Headers("TokenNeeded: password")
    fun repeatOpening(@Body body: BikeIdentifierRequestBody): Completable

    @POST("orders/confirmwaiting")
    @Headers("TokenNeeded: password")
    fun confirmWaiting(@Body body: BikeIdentifierRequestBody): Completable

    /**
     * Although typed as Observable, each subscription makes one HTTP call that emits a single
     * FreeBikesResponse and then completes. Fresh data needs a new subscription.
     */
    @GET("bikes/free")
    @Headers("TokenNeeded: client")
    fun getFreeBikes(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double
    ): Observable<FreeBikesResponse>

    /**
     * Adds useZoneId to the plain free-list query.
     */
    @GET("bikes/v2/free")
    @Headers("TokenNeeded: client")
    fun getFreeBikesV2(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("useZoneId") useZoneId: String
    ): Observable<FreeBikesResponse>

    /**
     * useBluetooth defaults to false and is sent as the text false or true. radiusByMeters is a
     * Double, so a 500 m radius is sent as 500.0.
     */
    @GET("bikes/v4/free")
    @Headers("TokenNeeded: client")
    fun getFreeBikesV4(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radiusByMeters") radiusByMeters: Double,
        @Query("useBluetooth") useBluetooth: Boolean = false
    ): Observable<FreeBikesResponse>

    /**
     * Looks up one vehicle with the password token, unlike the list calls above that use client.
     * The identifier is URL-encoded into the path.
     */
    @GET("bikes/free/{identifier}")
    @Headers("TokenNeeded: password")
    fun getFreeBike(
        @Path("identifier") id: String,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("useBluetooth") useBluetooth: Boolean = false
    ): Single<VehicleResponse>

    @GET("transportmodels")
    @Headers("TokenNeeded: client")
    fun getModelOrderRules(): Single<ModelOrderRulesResponse>

    @POST("bookings/cancel")
    @Headers("TokenNeeded: password")
    fun cancelBooking(
        @Body body: BikeIdentifierRequestBody
    ): Completable

    @POST("bookings/make")
    @Headers("TokenNeeded: password")
    fun makeBooking(@Body body: MakeOrderRequestBody): Single<MakeBikeOrderResponse>

    /**
     * Two overloads post different body types to orders/resumeactivity. Kotlin picks one by the
     * static type of the argument.
     */
    @POST("orders/resumeactivity")
    @Headers("TokenNeeded: password")
    fun resumeActivity(@Body body: BikeIdentifierBlRequestBody): Completable

    @POST("orders/resumeactivity")
    @Headers("TokenNeeded: password")
    fun resumeActivity(@Body body: BikeIdentifierEndOrderRequestBody): Completable

    @POST("orders/confirmendorder")
    @Headers("TokenNeeded: password")
    fun confirmEndOrder(@Body body: BikeIdentifierEndOrderRequestBody): Completable

    @GET("orders/myinsurance/{orderId}")
    @Headers("TokenNeeded: password")
    @Streaming
    fun getInsurancePdf(@Path("orderId") id : String): Single<ResponseBody>
}
