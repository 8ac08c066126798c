/*
 * Sends one review to two backend services at once and reports a single completion.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable

import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.ReviewRequestBody
import ru.altavan.app.data.api.service.BikesharingLogService
import ru.altavan.app.data.api.service.BikesharingVehicleDamagesService

class LogRepositoryImpl : LogRepository {
    override fun postReview(stars: Int, comment: String): Completable {
        // mergeWith subscribes to both posts; the result completes after both finish and fails as
        // soon as either errors.
        return ApiFactory.getRetrofit(BikesharingLogService::class.java)
            .postReview(ReviewRequestBody(
                stars,
                comment))
            .mergeWith(ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
                .postReview(ReviewRequestBody(
                    stars,
                    comment)))
    }
}
