/*
 * Provides the app's ordering data layer on top of Retrofit services and two websockets. The
 * free-vehicle fetches join each server bike with a locally stored vehicle model and order rule,
 * and keep the result in cachedBikes for lookup by identifier. The order actions (open lock, book,
 * end, resume, beep) are passed straight through as Single or Completable calls. receiveMessages
 * builds a bicycle socket and a scooter socket with the user token, merges their parsed messages
 * and refreshes cachedOrder from activity messages. The zone subscribe and unsubscribe calls and
 * closeSocket act on those sockets only after receiveMessages has stored them.
 */
package ru.altavan.app.data.repository

import com.google.gson.GsonBuilder
import com.navin.flintstones.rxwebsocket.RxWebsocket
import com.navin.flintstones.rxwebsocket.WebSocketInterceptor
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import okhttp3.ResponseBody
import ru.altavan.app.App
import ru.altavan.app.Logger
import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.ActivityResponse
import ru.altavan.app.data.api.model.BikeIdentifierBlRequestBody
import ru.altavan.app.data.api.model.BikeIdentifierEndOrderRequestBody
import ru.altavan.app.data.api.model.BikeIdentifierRequestBody
import ru.altavan.app.data.api.model.MakeBikeOrderResponse
import ru.altavan.app.data.api.model.MakeOrderRequestBody
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.ModelOrderRule
import ru.altavan.app.data.api.model.OpenBikeRequestBody
import ru.altavan.app.data.api.model.OpenBikeRequestBodyBl
import ru.altavan.app.data.api.model.OpenScooterRequestBodyBl
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.api.model.OrdersPageResponse
import ru.altavan.app.data.api.model.SocketChargeResponse
import ru.altavan.app.data.api.model.SocketResponse
import ru.altavan.app.data.api.model.SocketStatisticResponse
import ru.altavan.app.data.api.model.SocketVehicleLocationResponse
import ru.altavan.app.data.api.model.SocketWithdrawnResponse
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleResponse
import ru.altavan.app.data.api.service.BikesharingOrderingService
import ru.altavan.app.data.api.service.BikesharingScooterOrderingService
import ru.altavan.app.data.api.websocketconverter.DataTypeAdapterFactory
import ru.altavan.app.data.api.websocketconverter.WebSocketConverterFactory
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryProvider
import ru.altavan.app.data.token.TokenManagerProvider
import ru.altavan.app.registerTypeAdapters

/**
 * Keeps the vehicle list, the order and the live sockets as per-instance state, so callers need to
 * share one instance to see the same caches and sockets.
 */
class OrderingRepositoryImpl : OrderingRepository {
    /**
     * The fetch methods replace this list as a whole instead of editing it, so getBike and
     * getCachedBikes read whichever list was assigned last.
     */
    @Volatile
    private var cachedBikes = mutableListOf<Vehicle>()
    /**
     * Holds the event-log subscriptions from logEvents and the disconnect subscriptions from
     * closeSocket; clear() in closeSocket disposes them and leaves it reusable.
     */
    private var socketDisposable = CompositeDisposable()
    /**
     * Set by receiveMessages and reset to null once its disconnect in closeSocket terminates,
     * whether it completes or fails.
     */
    private var bicycleSocket: RxWebsocket? = null
    private var scooterSocket: RxWebsocket? = null
    /**
     * Last order seen, from setOrderCache or from an ActivityResponse socket message that carries
     * a non-null order.
     */
    private var cachedOrder: Order? = null

    /**
     * Models and rules are read once, when this method is called, and not again for later
     * emissions. Each bike is matched to its model by modelId, and bikes with no model or a model
     * with a null type are dropped. For example, three bikes where one has an unknown modelId give
     * a list of two.
     */
    @Suppress("UsePropertyAccessSyntax")
    override fun getFreeBicyclesV2(latitude: Double, longitude: Double, useZoneId: String): Observable<List<Vehicle>> {
        val vehicleModels = StorageRepositoryImpl.getVehicleModels()
        val modelOrderRules = StorageSplashRepositoryProvider.instance.getModelOrderRules()
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getFreeBikesV2(latitude, longitude, useZoneId)
                .map {
                    val bikes = mutableListOf<Vehicle>()
                    it.bikes.forEach { bike ->
                        val model = vehicleModels.firstOrNull { model -> model.id == bike.modelId }
                        // singleOrNull gives null when no rule matches and also when two or more
                        // rules share the id, so a duplicated rule id leaves the model with no
                        // rule.
                        val orderRule = modelOrderRules.singleOrNull { rule -> rule.id == model?.id }
                        // This writes onto the stored model object itself, so every Vehicle built
                        // from that model sees the same rule.
                        model?.orderRule = orderRule
                        val vehicle = if (model == null || model.type == null) null
                        else Vehicle(bike, model)
                        vehicle?.let { bikes.add(it) }
                    }
                    // Each emission overwrites the cache, so getBike only finds bikes from the
                    // latest response.
                    cachedBikes = bikes
                    bikes
                }
    }

    /**
     * Uses the same model and rule join as getFreeBicyclesV2, but the server query is by radius
     * around a point rather than by zone.
     */
    override fun getFreeBicyclesV4(lat: Double, lng: Double, radius: Double): Observable<List<Vehicle>> {
        val vehicleModels = StorageRepositoryImpl.getVehicleModels()
        val modelOrderRules = StorageSplashRepositoryProvider.instance.getModelOrderRules()
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getFreeBikesV4(lat, lng, radius)
                .map {
                    val bikes = mutableListOf<Vehicle>()
                    it.bikes.forEach { bike ->
                        val model = vehicleModels.firstOrNull { model -> model.id == bike.modelId }
                        val orderRule = modelOrderRules.singleOrNull { rule -> rule.id == model?.id }
                        model?.orderRule = orderRule
                        val vehicle = if (model == null || model.type == null) null
                        else Vehicle(bike, model)
                        vehicle?.let { bikes.add(it) }
                    }
                    cachedBikes = bikes
                    bikes
                }
    }

    /**
     * Linear search of the last fetched list; null when nothing was fetched yet or the identifier
     * was not in it.
     */
    override fun getBike(id: String): Vehicle? {
        return cachedBikes.find { it.vehicleInfo.identifier == id }
    }

    override fun getCachedBikes(): List<Vehicle> {
        return cachedBikes
    }

    /**
     * Opens the lock through the server and also carries the QR-scan and insurance choices.
     */
    override fun openBikeLock(id: String,
                              location: MapCoordinates,
                              qrScanned: Boolean,
                              withInsurance: Boolean): Single<MakeBikeOrderResponse> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .makeOrder(OpenBikeRequestBody(id, location.latitude, location.longitude, qrScanned, withInsurance))
    }

    /**
     * Bluetooth variant that sends bluetoothToken instead of the insurance flag.
     */
    override fun openBikeLockBl(id: String,
                                location: MapCoordinates,
                                bluetoothToken: Int,
                                qrScanned: Boolean): Single<MakeBikeOrderResponse> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .makeOrderBl(OpenBikeRequestBodyBl(id, location.latitude, location.longitude, bluetoothToken, qrScanned))
    }

    /**
     * Scooters go to their own Retrofit service, while bicycles use the bicycle ordering service.
     */
    override fun openScooterLockBl(scooterIdentifier: String,
                                   location: MapCoordinates,
                                   bluetoothToken: Int,
                                   qrScanned: Boolean): Single<MakeBikeOrderResponse> {
        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
                .makeOrderBl(OpenScooterRequestBodyBl(scooterIdentifier,
                        location.latitude,
                        location.longitude,
                        bluetoothToken,
                        qrScanned))
    }

    /**
     * Ends the order with the final position and the finish photos.
     */
    override fun confirmEndOrder(bikeIdentifier: String,
                                 latitude: Double,
                                 longitude: Double,
                                 photos: List<VehicleFinishPhoto>): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .confirmEndOrder(BikeIdentifierEndOrderRequestBody(bikeIdentifier, latitude, longitude, photos))
    }

    override fun confirmWaiting(bikeIdentifier: String): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .confirmWaiting(BikeIdentifierRequestBody(bikeIdentifier))
    }

    /**
     * Reuses the end-order body with null photos, so only the identifier and coordinates are sent.
     */
    override fun resumeActivity(bikeIdentifier: String, latitude: Double, longitude: Double): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .resumeActivity(BikeIdentifierEndOrderRequestBody(bikeIdentifier, latitude, longitude, null))
    }

    /**
     * Overload for the Bluetooth path, which sends the token instead of coordinates.
     */
    override fun resumeActivity(bikeIdentifier: String, bluetoothToken: Int): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .resumeActivity(BikeIdentifierBlRequestBody(bikeIdentifier, bluetoothToken))
    }

    override fun bookBike(id: String, latitude: Double, longitude: Double): Single<MakeBikeOrderResponse> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .makeBooking(MakeOrderRequestBody(id, latitude, longitude))
    }

    override fun cancelBook(bikeIdentifier: String): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .cancelBooking(BikeIdentifierRequestBody(bikeIdentifier, 0))
    }

    /**
     * Builds OpenBikeRequestBody from only the id and coordinates, so its other fields keep the
     * body's defaults.
     */
    override fun beep(id: String, latitude: Double, longitude: Double): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .beep(OpenBikeRequestBody(id, latitude, longitude))
    }

    override fun repeatOpening(id: String): Completable {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .repeatOpening(BikeIdentifierRequestBody(id))
    }

    /**
     * The callable reads cachedOrder at subscription time, not at call time. In RxJava 2 a null
     * result ends the Single with an error, so before any order is cached subscribers get onError
     * instead of a null value.
     */
    override fun getOrderCache(): Single<Order?> = Single.fromCallable { cachedOrder }

    override fun setOrderCache(order: Order) {
        cachedOrder = order
    }

    override fun getOrders(pageNumber: Int): Single<OrdersPageResponse> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getOrders(pageNumber)
    }

    /**
     * On success the rules are also stored in splash storage, which is where both free-vehicle
     * fetches read them, so rules only attach to vehicles fetched after this has succeeded.
     */
    override fun getModelOrderRules(): Single<List<ModelOrderRule>> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getModelOrderRules()
                .map { modelOrderRules ->
                    StorageSplashRepositoryProvider.instance.putModelOrderRules(modelOrderRules.entries)
                    modelOrderRules.entries
                }

    }

    /**
     * Returns the raw response body, leaving reading and saving the PDF bytes to the caller.
     */
    override fun getInsurancePdf(orderId: String): Single<ResponseBody> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getInsurancePdf(orderId)
    }

    /**
     * The token is read once, and both socket URLs are built from it, so a new token needs another
     * call. The stream completes only when both sockets' listen streams complete and fails when
     * either fails.
     */
    override fun receiveMessages(): Flowable<Any?> {
        return TokenManagerProvider.getInstance().getUserToken().flatMapPublisher { token ->

                val bicycle = RxWebsocket.Builder()
                        .addConverterFactory(WebSocketConverterFactory.create(GsonBuilder()
                                .registerTypeAdapterFactory(DataTypeAdapterFactory())
                                .registerTypeAdapters()
                                .create()))
                        .addReceiveInterceptor(WebSocketInterceptor{ webSocket -> webSocket })
                        .build(App.context.getString(R.string.server_ws_prefix) + App.context.getString(R.string.websocket_url) + "?authtoken=$token")

                // The scooter socket parses with the same registerTypeAdapters set as bicycles, so
                // a scooter's lockDriver is read too.
                val scooter = RxWebsocket.Builder()
                        .addConverterFactory(WebSocketConverterFactory.create(GsonBuilder()
                                .registerTypeAdapterFactory(DataTypeAdapterFactory())
                                .registerTypeAdapters()
                                .create()))
                        .addReceiveInterceptor(WebSocketInterceptor{ webSocket -> webSocket })
                        .build(App.context.getString(R.string.server_ws_prefix) + App.context.getString(R.string.websocket_scooter_url) + "?authtoken=$token")

                // Stored before connecting so that logEvents, the zone subscribe and unsubscribe
                // calls and closeSocket can reach the sockets.
                bicycleSocket = bicycle
                scooterSocket = scooter

                // Must run after the fields are set, because it reads them and skips a socket that
                // is still null.
                logEvents()

                // Both sockets feed one stream, and each message is unwrapped from its
                // SocketResponse envelope to the inner data object.
                bicycle.connect()
                    .flatMapPublisher { it.client().listen() }
                    .mergeWith(scooter.connect()
                            .flatMapPublisher { it.client().listen() }
                    )
                    .map { it.data(SocketResponse::class.java).data }
                    .filter {
                        // Payload types other than these six are dropped here, so new server
                        // message types need adding to this list to reach subscribers.
                        it is ActivityResponse
                                || it is VehicleResponse
                                || it is SocketVehicleLocationResponse
                                || it is SocketWithdrawnResponse
                                || it is SocketStatisticResponse
                                || it is SocketChargeResponse
                    }
                    .flatMapMaybe {
                        // A null result from Maybe.fromCallable completes empty, so flatMapMaybe
                        // emits nothing for it.
                        Maybe.fromCallable<Any?> {
                        when (it) {
                            is ActivityResponse -> {
                                it.order?.let { order -> cachedOrder = order }
                                // The single activity is wrapped as a one-item ActivitiesResponse
                                // with the flag set to true. An activity with a null status emits
                                // nothing, but an order it carries is still cached by the line
                                // above.
                                if (it.status != null) ActivitiesResponse(arrayListOf(it), true, it.bookingsLeft, it.allowableBookingCountPerDay)
                                else null
                            }
                            else -> it
                        }
                        }
                    }
        }

    }

    /**
     * Passes the response through unchanged and only writes the socket log, with each activity's
     * status or a placeholder when it is null.
     */
    override fun getActivities(): Single<ActivitiesResponse> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getActivity()
                .map {
                    Logger.writeSocketLog("START List of Activities")
                    Logger.writeSocketLog("is socket ${it.isSocket}")
                    it.activities.forEach { activity ->
                        Logger.writeSocketLog(activity.status?.toString() ?: "Undefined activity status")
                    }
                    Logger.writeSocketLog("END List of Activities")
                    it
                }
    }

    /**
     * The same zone message goes to both sockets. A socket that is still null gets nothing, so
     * calling this before receiveMessages sends no message.
     */
    override fun subscribeFilterVehicle(zoneId: String) {
        val message = "{\"method\":\"ZoneSubscribe\", \"useZoneId\":\"$zoneId\"}"

        bicycleSocket?.send(message)
        scooterSocket?.send(message)
    }

    /**
     * Mirror of subscribeFilterVehicle with the ZoneUnsubscribe method.
     */
    override fun unsubscribeFilterVehicle(zoneId: String) {
        val message = "{\"method\":\"ZoneUnsubscribe\", \"useZoneId\":\"$zoneId\"}"

        bicycleSocket?.send(message)
        scooterSocket?.send(message)
    }

    /**
     * Fetches one vehicle by id and position without using the model join or touching cachedBikes.
     */
    override fun getFreeBicycle(vehicleId: String, lat: Double, lng: Double): Single<VehicleResponse> {
        return ApiFactory.getRetrofit(BikesharingOrderingService::class.java)
                .getFreeBike(vehicleId, lat, lng)
    }

    override fun closeSocket() {
        // clear() disposes the event-log subscriptions from logEvents before the disconnects are
        // added, so the disconnects can run to completion. It leaves the composite usable by the
        // next receiveMessages call.
        socketDisposable.clear()

        // Code 1000 is the WebSocket normal-closure code. Errors are swallowed by the empty
        // handler, and doAfterTerminate resets the field after both success and failure.
        bicycleSocket?.let {
            it.disconnect(1000, "Disconnect")
                    .addSchedulers()
                    .doAfterTerminate { bicycleSocket = null }
                    .subscribe({}, {})
                    .addTo(socketDisposable)
        }

        scooterSocket?.let {
            it.disconnect(1000, "Disconnect")
                    .addSchedulers()
                    .doAfterTerminate { scooterSocket = null }
                    .subscribe({}, {})
                    .addTo(socketDisposable)
        }

    }

    /**
     * Subscribes to both sockets' event streams and adds the subscriptions to socketDisposable, so
     * closeSocket can dispose them. Incoming messages are cut to their first 30 characters, and
     * queued messages are logged only by length.
     */
    private fun logEvents() {
        bicycleSocket?.eventStream()
                ?.addSchedulers()
                ?.doOnNext { entry ->
                    when (entry) {
                        is RxWebsocket.Open -> Logger.writeSocketLog("WEBSOCKET_BICYCLE CONNECTED_ON_NEXT")
                        is RxWebsocket.Closed -> Logger.writeSocketLog("WEBSOCKET_BICYCLE DISCONNECTED_ON_NEXT")
                        is RxWebsocket.QueuedMessage -> Logger.writeSocketLog("WEBSOCKET_BICYCLE [MESSAGE QUEUED]_ON_NEXT:${entry.message()?.toString()?.length}")
                        is RxWebsocket.Message -> Logger.writeSocketLog("WEBSOCKET_BICYCLE MESSAGE ${entry.data().toString().take(30)}")
                    }
                }
                ?.subscribe({}, { logBicycleError(it) })
                ?.addTo(socketDisposable)

        scooterSocket?.eventStream()
                ?.addSchedulers()
                ?.doOnNext { entry ->
                    when (entry) {
                        is RxWebsocket.Open -> Logger.writeSocketLog("WEBSOCKET_SCOOTER CONNECTED_ON_NEXT")
                        is RxWebsocket.Closed -> Logger.writeSocketLog("WEBSOCKET_SCOOTER DISCONNECTED_ON_NEXT")
                        is RxWebsocket.QueuedMessage -> Logger.writeSocketLog("WEBSOCKET_SCOOTER [MESSAGE QUEUED]_ON_NEXT:${entry.message()?.toString()?.length}")
                        is RxWebsocket.Message -> Logger.writeSocketLog("WEBSOCKET_SCOOTER MESSAGE ${entry.data().toString().take(30)}")
                    }
                }
                ?.subscribe({}, { logScooterError(it) })
                ?.addTo(socketDisposable)
    }

    /**
     * Nothing is logged when the throwable has no message. logScooterError does the same for the
     * scooter socket.
     */
    private fun logBicycleError(throwable: Throwable) = throwable.message?.let { Logger.writeSocketLog("WEBSOCKET_BICYCLE Error! $it") }

    private fun logScooterError(throwable: Throwable) = throwable.message?.let { Logger.writeSocketLog("WEBSOCKET_SCOOTER Error! $it") }
}
