/*
 * Declares the ordering operations: finding free vehicles, booking, opening locks, resuming and
 * ending rides, and reading orders and insurance. Server calls return RxJava types: Single for one
 * response and Completable where only success or failure matters. Observable and Flowable return
 * streams. getCachedBikes, getBike and setOrderCache work synchronously on data held locally.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.MakeBikeOrderResponse
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.ModelOrderRule
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.api.model.OrdersPageResponse
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleResponse

interface OrderingRepository {
    /**
     * Narrows the search by a zone id, whereas getFreeBicyclesV4 uses a radius around the point;
     * both emit whole lists.
     */
    fun getFreeBicyclesV2(latitude: Double, longitude: Double, useZoneId: String): Observable<List<Vehicle>>

    fun getFreeBicyclesV4(lat: Double, lng: Double, radius: Double): Observable<List<Vehicle>>

    /** Записанные в кеш велосипеды */
    fun getCachedBikes(): List<Vehicle>

    /**
     * Takes a zone id; unsubscribeFilterVehicle takes the same id to undo it.
     */
    fun subscribeFilterVehicle(zoneId: String)

    fun unsubscribeFilterVehicle(zoneId: String)

    /** Сообщения об изменении велосипедов */
    fun receiveMessages(): Flowable<Any?>

    fun closeSocket()

    fun bookBike(id: String, latitude: Double, longitude: Double): Single<MakeBikeOrderResponse>

    fun cancelBook(bikeIdentifier: String): Completable

    /**
     * qrScanned and withInsurance default to false, so a call with only id and location sends
     * neither flag.
     */
    fun openBikeLock(
        id: String,
        location: MapCoordinates,
        qrScanned: Boolean = false,
        withInsurance: Boolean = false
    ): Single<MakeBikeOrderResponse>

    /**
     * Unlike openBikeLock, the Bluetooth variants need a bluetoothToken and an explicit qrScanned
     * and take no insurance flag; openScooterLockBl has the same shape for scooters.
     */
    fun openBikeLockBl(
        id: String,
        location: MapCoordinates,
        bluetoothToken: Int,
        qrScanned: Boolean
    ): Single<MakeBikeOrderResponse>

    fun openScooterLockBl(
        scooterIdentifier: String,
        location: MapCoordinates,
        bluetoothToken: Int,
        qrScanned: Boolean
    ): Single<MakeBikeOrderResponse>

    /**
     * Overloaded: this form passes a position, the other a bluetoothToken instead of coordinates.
     */
    fun resumeActivity(bikeIdentifier: String, latitude: Double, longitude: Double): Completable

    fun resumeActivity(bikeIdentifier: String, bluetoothToken: Int): Completable

    fun beep(id: String, latitude: Double, longitude: Double): Completable

    fun confirmWaiting(bikeIdentifier: String): Completable

    /**
     * Ending an order sends the position and all finish photos in one call.
     */
    fun confirmEndOrder(
        bikeIdentifier: String,
        latitude: Double,
        longitude: Double,
        photos: List<VehicleFinishPhoto>
    ): Completable

    /** Список активностей */
    fun getActivities(): Single<ActivitiesResponse>

    /** Получение информации по байку из кеша */
    fun getBike(id: String): Vehicle?

    /** Список моделей ТС для клиента */
    fun getModelOrderRules(): Single<List<ModelOrderRule>>

    /** Заказы пользователя с пагинацией */
    fun getOrders(pageNumber: Int = 1): Single<OrdersPageResponse>

    /** Сохранение заказа во внутреннем кеше */
    fun setOrderCache(order: Order)

    /** Заказ из кеша */
    fun getOrderCache(): Single<Order?>

    /** Повторное открытие замка */
    fun repeatOpening(id: String): Completable

    /** Страховка для заказа .pdf */
    fun getInsurancePdf(orderId: String): Single<ResponseBody>

    /** Свободный байк по id байка */
    fun getFreeBicycle(vehicleId: String, lat: Double, lng: Double): Single<VehicleResponse>
}
