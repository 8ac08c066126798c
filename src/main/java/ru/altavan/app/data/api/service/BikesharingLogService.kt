/*
 * A single Retrofit call that posts a review body under the password token. The Completable
 * reports only success or failure.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.altavan.app.data.api.model.ReviewRequestBody

interface BikesharingLogService {

    @POST("Comment/evaluation")
    @Headers("TokenNeeded: password")
    fun postReview(@Body body: ReviewRequestBody): Completable

}
