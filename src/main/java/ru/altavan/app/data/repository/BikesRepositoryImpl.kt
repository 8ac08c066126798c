/*
 * Fetches bike models straight from the remote bike service, with no caching. Each call builds the
 * Retrofit service again through ApiFactory.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single

import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.BikeModelEntriesResponse
import ru.altavan.app.data.api.service.BikesharingBikeService

class BikesRepositoryImpl : BikesRepository {

    override fun getBikeModel(): Single<BikeModelEntriesResponse> =
            ApiFactory.getRetrofit(BikesharingBikeService::class.java).getBikeModel()
}
