/*
 * Declares damage and problem reporting for scooters and bikes, and the user's support appeals:
 * listing, reading, commenting and closing. Every call is an Rx Single or Completable.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single
import ru.altavan.app.data.api.model.AvailableBikeDamagesResponse
import ru.altavan.app.data.api.model.AvailableScooterDamagesResponse
import ru.altavan.app.data.api.model.AvailableUserProblemsResponse
import ru.altavan.app.data.api.model.BikeDamagesRequestBody
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.ScooterDamagesRequestBody
import ru.altavan.app.data.api.model.UserAppeal
import ru.altavan.app.data.api.model.UserComment
import ru.altavan.app.data.api.model.UserEntries
import ru.altavan.app.data.api.model.UserProblemsReport

interface VehicleDamagesRepository {

    /**
     * coordinates may be null when no location is known to the caller.
     */
    fun getDamagesForScooter(scooterNumber: String, coordinates: MapCoordinates?): Single<AvailableScooterDamagesResponse>

    fun getDamagesForBike(bikeNumber: String, coordinates: MapCoordinates?): Single<AvailableBikeDamagesResponse>

    fun sendScooterDamagesRequest(scooterDamages: ScooterDamagesRequestBody): Completable

    fun sendBikeDamagesRequest(bikeDamages: BikeDamagesRequestBody): Completable

    fun sendUserProblemsReport(userReport: UserProblemsReport): Completable

    /**
     * Returns the problem choices offered for a UserProblemsReport.
     */
    fun getUserProblems(): Single<AvailableUserProblemsResponse>

    fun getUserHandling(): Single<List<UserEntries>>

    /**
     * Appeals are read by a Long id, but closed and commented on by an Int id.
     */
    fun getUserHandlingById(id: Long): Single<UserAppeal>

    /**
     * The Boolean result comes from the service rather than from the Single's success alone.
     */
    fun closeAppeal(id: Int): Single<Boolean>

    fun sendComment(id: Int, userComment: UserComment): Single<Boolean>
}
