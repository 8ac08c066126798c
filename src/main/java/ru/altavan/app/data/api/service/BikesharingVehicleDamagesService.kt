/*
 * Declares the Retrofit endpoints for support appeals and vehicle damage reports. They read
 * problem categories and the user's own appeals, comment on, close or rate an appeal, and fetch or
 * post damages for a bike or scooter. All calls send the password TokenNeeded header and return an
 * RxJava Single for data or a Completable for plain posts.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.altavan.app.data.api.model.AvailableBikeDamagesResponse
import ru.altavan.app.data.api.model.AvailableScooterDamagesResponse
import ru.altavan.app.data.api.model.AvailableUserProblemsResponse
import ru.altavan.app.data.api.model.BikeDamagesRequestBody
import ru.altavan.app.data.api.model.ReviewRequestBody
import ru.altavan.app.data.api.model.ScooterDamagesRequestBody
import ru.altavan.app.data.api.model.UserAppeal
import ru.altavan.app.data.api.model.UserComment
import ru.altavan.app.data.api.model.UserCommentResponse
import ru.altavan.app.data.api.model.UserHandling
import ru.altavan.app.data.api.model.UserProblemsReport

interface BikesharingVehicleDamagesService {

    /**
     * Declared as a property, so Retrofit sees its getter, and each read of the property returns a
     * new Single.
     */
    @get:GET("userproblems")
    @get:Headers("TokenNeeded: password")
    val userProblems: Single<AvailableUserProblemsResponse>

    @get:GET("userproblems/my")
    @get:Headers("TokenNeeded: password")
    val userHandling: Single<UserHandling>

    @GET("userproblems/my/{id}")
    @Headers("TokenNeeded: password")
    fun getUserHandlingById(@Path("id") id: Long): Single<UserAppeal>

    /**
     * Appeal ids are Int here, while getUserHandlingById takes a Long; both are written into the
     * path as text.
     */
    @Headers("TokenNeeded: password")
    @POST("userproblems/close/{id}")
    fun closeAppeal(@Path("id") id: Int): Single<UserCommentResponse>

    @Headers("TokenNeeded: password")
    @POST("userproblems/comment/{id}")
    fun sendComment(@Path("id") id: Int, @Body body: UserComment): Single<UserCommentResponse>

    /**
     * The two postDamagesRequest overloads are chosen by the body's type at compile time. A
     * ScooterDamagesRequestBody goes to damageforscooter, and a BikeDamagesRequestBody goes to
     * damageforbike.
     */
    @Headers("TokenNeeded: password")
    @POST("request/damageforscooter")
    fun postDamagesRequest(@Body damagesRequestBody: ScooterDamagesRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("request/damageforbike")
    fun postDamagesRequest(@Body damagesRequestBody: BikeDamagesRequestBody): Completable

    @Headers("TokenNeeded: password")
    @POST("userproblems/evaluation")
    fun postReview(@Body body: ReviewRequestBody): Completable

    /**
     * Retrofit leaves out a query parameter whose value is null, so null lat and lng send only
     * bikeIdentifier.
     */
    @GET("request/damageforbike")
    @Headers("TokenNeeded: password")
    fun getDamagesForBike(@Query("bikeIdentifier") bikeNumber: String, @Query("lat") lat: Double?, @Query("lng") lon: Double?): Single<AvailableBikeDamagesResponse>

    /**
     * The scooter number is sent under the same bikeIdentifier key that the bike lookup uses.
     */
    @GET("request/damageforscooter")
    @Headers("TokenNeeded: password")
    fun getDamagesForScooter(@Query("bikeIdentifier") bikeNumber: String, @Query("lat") lat: Double?, @Query("lng") lon: Double?): Single<AvailableScooterDamagesResponse>

    @Headers("TokenNeeded: password")
    @POST("userproblems")
    fun sendUserProblemsReport(@Body userReport: UserProblemsReport): Completable
}
