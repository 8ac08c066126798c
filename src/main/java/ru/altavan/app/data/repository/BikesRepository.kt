/*
 * Contract for fetching bike model entries as a single async result.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single

import ru.altavan.app.data.api.model.BikeModelEntriesResponse

interface BikesRepository {

    fun getBikeModel(): Single<BikeModelEntriesResponse>
}
