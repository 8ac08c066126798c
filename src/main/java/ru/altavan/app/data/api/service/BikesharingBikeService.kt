/*
 * Retrofit calls that open a lock by id and fetch the model list. Opening returns a Completable,
 * so the caller learns only whether it succeeded or failed.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import ru.altavan.app.data.api.model.BikeModelEntriesResponse

interface BikesharingBikeService {


    @POST("Control/open/{id}")
    @Headers("TokenNeeded: password")
    fun openBikeLock(@Path("id") id: String): Completable

    @GET("Models")
    @Headers("TokenNeeded: client")
    fun getBikeModel(): Single<BikeModelEntriesResponse>

}
