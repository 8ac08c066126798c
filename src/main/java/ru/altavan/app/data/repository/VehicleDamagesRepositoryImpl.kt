/*
 * Forwards damage, user-problem and appeal operations to BikesharingVehicleDamagesService and
 * hands back the service's Single or Completable without adding scheduling or error handling. Each
 * method fetches the service from ApiFactory.getRetrofit on every call. The repository keeps no
 * state, so calls can come in any order. Three methods reshape the reply with map, leaving only an
 * entries list or a succeeded flag.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single
import ru.altavan.app.data.api.ApiFactory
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
import ru.altavan.app.data.api.service.BikesharingVehicleDamagesService

class VehicleDamagesRepositoryImpl : VehicleDamagesRepository {

    /**
     * When coordinates is null, both latitude and longitude are sent as null; otherwise both come
     * from the same MapCoordinates.
     */
    override fun getDamagesForBike(bikeNumber: String, coordinates: MapCoordinates?): Single<AvailableBikeDamagesResponse> {
        val service = ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.getDamagesForBike(bikeNumber, coordinates?.latitude, coordinates?.longitude)
    }

    /**
     * This resolves to the postDamagesRequest overload for BikeDamagesRequestBody; the scooter
     * path reaches another overload by its argument type.
     */
    override fun sendBikeDamagesRequest(bikeDamages: BikeDamagesRequestBody): Completable {
        val service = ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.postDamagesRequest(bikeDamages)
    }

    override fun getDamagesForScooter(scooterNumber: String, coordinates: MapCoordinates?): Single<AvailableScooterDamagesResponse> {
        val service = ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.getDamagesForScooter(scooterNumber, coordinates?.latitude, coordinates?.longitude)
    }

    override fun sendScooterDamagesRequest(scooterDamages: ScooterDamagesRequestBody): Completable {
        val service = ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.postDamagesRequest(scooterDamages)
    }

    /**
     * The list of reportable problems needs no arguments and is read as a property of the service.
     */
    override fun getUserProblems(): Single<AvailableUserProblemsResponse> {
        val service = ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.userProblems
    }

    override fun sendUserProblemsReport(userReport: UserProblemsReport): Completable {
        val service = ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.sendUserProblemsReport(userReport)
    }

    override fun getUserHandling(): Single<List<UserEntries>> {
        val service =  ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        // Unwraps the response so callers get only its entries list.
        return service.userHandling.map {
            it.entries
        }
    }

    /**
     * Takes a Long id, while sendComment and closeAppeal take an Int.
     */
    override fun getUserHandlingById(id: Long): Single<UserAppeal> {
        val service =  ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        return service.getUserHandlingById(id)
    }

    override fun sendComment(id: Int, userComment: UserComment): Single<Boolean> {
        val service =  ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        // Reduces the reply to its succeeded flag; an error from the service passes through map
        // unchanged rather than becoming false.
        return service.sendComment(id, userComment).map {
            it.succeeded
        }
    }

    override fun closeAppeal(id: Int): Single<Boolean> {
        val service =  ApiFactory.getRetrofit(BikesharingVehicleDamagesService::class.java)
        // Reduces the reply to succeeded in the same way as sendComment, for the appeal with this
        // id.
        return service.closeAppeal(id).map {
            it.succeeded
        }
    }


}
