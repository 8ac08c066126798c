package ru.altavan.app.ui.main.map

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import moxy.InjectViewState
import ru.altavan.app.Logger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.PaymentZone
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneUsesEntriesResponse
import ru.altavan.app.data.repository.DriverLockRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.NewsRepositoryProvider
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    private val disposables = CompositeDisposable()

    private var currentZoomLevel = 0f

    private var lastZoom = 0f
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0

    private var lastTargetLatitude = 0.0
    private var lastTargetLongitude = 0.0

    private var hasAuth = false
    private lateinit var currentActivities: Array<ActivityData?>
    private lateinit var mapZoomSettings: MapScaleSettings
    private lateinit var filteredVehicleTypes: Set<VehicleModel.Type>
    private var firstStart: Boolean = false

    private var vehicleWasClicked: Boolean = false
    private var currentlySelectedVehicle: Vehicle? = null

    var zonesDrawed: ArrayList<String> = ArrayList()

    var endZoneList: ArrayList<Zone> = ArrayList()

    private var mBluetoothToken: Int = 0
    private var isParkingFilterEnabled = false
    var isNavDrawerInit = false

    private var problemReportedInThisSession = false

    private var lastSentActivityResponse: ActivitiesResponse? = null

    private var data: ActivityData? = null

    fun saveEmail(email: String) {
        // The one-second delay keeps the loading indicator up before success is reported.
        ProfileRepositoryProvider.getInstance().saveEmail(email)
            .delay(1, TimeUnit.SECONDS)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe(
                    {
                        viewState.savedEmailSuccess()
                    },
                    { handleError(it) }
                )
    }

    fun onCheckEndZoneForDraw(coordinate: LatLng) {
        // Asking for auth does not stop the zone loading below.
        if (!hasAuth) {
            viewState.showAuthInterface()
        }
        drawZones(coordinate)
    }

    // Loads the end zones of every use zone containing the coordinate, once per zone
    private fun drawZones(coordinate: LatLng) {
        val zones = StorageSplashRepositoryHawkImpl.getUsesZones()
        for (zone in zones) {
            var latLng: ArrayList<LatLng> = ArrayList();
            for (coordinates in zone.coordinates) {
                latLng.add(LatLng(coordinates.latitude, coordinates.longitude))
            }
            // Zones are tested as flat polygons (geodesic false). The id is recorded before the
            // request starts, so a zone is requested once even if its request fails or is still
            // running.
            if (PolyUtil.containsLocation(coordinate, latLng, false) && !zonesDrawed.contains(zone.id)) {
                zonesDrawed.add(zone.id)
                // zipWith waits for both the end-zone and use-zone requests. If either fails,
                // handleError runs, nothing is drawn, and the zone id stays in zonesDrawed.
                disposables.add(LocationRepositoryProvider.instance.getZonesEnds(zone.id)
                    .zipWith(LocationRepositoryProvider.instance.getZonesUses())
                    .subscribeOn(Schedulers.io())
                    .map { zonesPair ->
                        val locationZoneList: ArrayList<Zone> = arrayListOf()
                        val usesZoneList: ArrayList<Zone> = arrayListOf()

                        val paymentZoneMap = StorageSplashRepositoryHawkImpl.getMapPaymentZones()
                        val rulesMap = StorageSplashRepositoryHawkImpl.getMapRules()

                        // Entries whose id has no payment zone are dropped. The rule stays null
                        // when endRuleId is not in the rules map.
                        zonesPair.first?.entries?.forEach { zone ->
                            val paymentZone = paymentZoneMap[zone.id]

                            paymentZone?.let {
                                val rule = rulesMap[paymentZone.endRuleId]
                                locationZoneList += Zone(zone, PaymentZone(paymentZone, rule))
                                usesZoneList += Zone(zone, PaymentZone(paymentZone, rule))
                            }
                        }

                            // Use-zone entries go only into locationZoneList, which is stored.
                            // They are never passed downstream.
                            zonesPair.second?.entries?.forEach { zone ->
                                val paymentZone = paymentZoneMap[zone.id]

                                paymentZone?.let {
                                    val rule = rulesMap[paymentZone.endRuleId]
                                    locationZoneList += Zone(zone, PaymentZone(paymentZone, rule))
                                }
                            }

                            // This runs on the io scheduler inside map, so storage is written
                            // before anything reaches the main thread.
                            StorageSplashRepositoryHawkImpl.putZones(locationZoneList, firstStart)

                        // Only end-zone entries are emitted. The subscriber's locationZoneList
                        // parameter receives this list.
                        return@map usesZoneList
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { locationZoneList ->
                            endZoneList.addAll(locationZoneList)
                            loadZones(
                                locationZoneList,
                                StorageSplashRepositoryHawkImpl.getUsesZones()
                            )
                            // The cached activity response is replayed once, after the first
                            // successful zone load, and then firstStart is cleared.
                            if (firstStart && lastSentActivityResponse != null) {
                                handleUpdates(lastSentActivityResponse!!)
                                firstStart = false
                            }
                        },
                        { handleError(it) }
                    )
                )
            }
        }
    }

    private fun loadZones(
        locationZoneList: List<Zone>,
        useZonesList: List<ZoneUsesEntriesResponse>
    ) {
        viewState.drawEndZone(locationZoneList, StorageRepositoryProvider.getInstance().getVehicleModels())
        viewState.drawHoles(locationZoneList)
    }

    fun sendStatus(status: String) {
        // This sends the last known position and the current Bluetooth token.
        DriverLockRepositoryProvider.instance.sendStatus(3, getBikeNumber(), status, MapCoordinates(lastLatitude, lastLongitude), mBluetoothToken)
            .addSchedulers()
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({ }, { handleError(it) })
    }

    fun getBikeNumber(): String {
        // currentActivities must be initialised and non-empty, or this throws. A null first slot
        // yields an empty identifier.
        if (currentActivities[0] != null) {
            return currentActivities[0]!!.vehicle.vehicleInfo.identifier
        } else {
            return ""
        }
    }

    fun loadDataZone(zone: Zone) {
        // Selecting a zone clears the vehicle selection, so later zooms do not re-highlight a
        // vehicle.
        vehicleWasClicked = true
        currentlySelectedVehicle = null
        Logger.writeCommonDebugLog("currentlySelectedBike", "currentlySelectedBike=${currentlySelectedVehicle?.vehicleInfo?.identifier}")

        // When the end rule has a type, updateZoneInfo is called twice: first with null, then with
        // an empty string.
        if (zone.paymentZone.endRule?.type != null) {
            viewState.updateZoneInfo(null, null, zone)
        }
        viewState.updateZoneInfo("", null, zone)
        viewState.focusArea(zone.zoneInfo.coordinates)
    }

    fun drawDirection(mapCoordinates: MapCoordinates) {
        LocationRepositoryProvider.instance
            .getDirections(lastLatitude, lastLongitude, mapCoordinates.latitude, mapCoordinates.longitude)
            .addSchedulers()
            .subscribe(
                {
                    // All five vehicle route slots and the search route are cleared before a new
                    // route is drawn, so only one route is visible.
                    viewState.clearVehicleDirections(0)
                    viewState.clearVehicleDirections(1)
                    viewState.clearVehicleDirections(2)
                    viewState.clearVehicleDirections(3)
                    viewState.clearVehicleDirections(4)
                    viewState.clearSearchDirection()
                    // When the distance is over 100000, the old routes are still cleared but
                    // nothing new is drawn or focused.
                    if (it.distance <= 100000) {
                        viewState.drawVehicleDirectionsFromSearch(it.points)
                        viewState.focusArea(it.points)
                    }
                },
                { }
            )
    }

    fun setLastZoom(zoom: Float) {
        lastZoom = zoom
    }

    fun setTargetCoordinates(latLng: LatLng) {
        lastTargetLatitude = latLng.latitude
        lastTargetLongitude = latLng.longitude
    }

    fun onMapZoomed(newZoomValue: Float, forceUpdate: Boolean = false) {
        // With the parking filter on, zoom changes do nothing unless forceUpdate is set. Zone
        // layers are not touched in that mode.
        if (isParkingFilterEnabled) {
            if (forceUpdate) {
                viewState.updateWithParkingFilter(currentActivities.filterNotNull())
                viewState.showVehicleMarkers(
                    mapZoomSettings.vehicleMarkersState(newZoomValue),
                    filteredVehicleTypes,
                    isParkingFilterEnabled
                )
            }
            return
        }

        // Most layers are switched only when the threshold result differs between currentZoomLevel
        // and the new zoom.
        if (forceUpdate || mapZoomSettings.isNeedShowUseZoneMarkers(currentZoomLevel) != mapZoomSettings.isNeedShowUseZoneMarkers(newZoomValue)) {
            viewState.showUseZoneMarker(mapZoomSettings.isNeedShowUseZoneMarkers(newZoomValue))
        }
        // End-zone polygons are re-shown on every zoom where they are needed, not only when a
        // threshold is crossed.
        if (forceUpdate || mapZoomSettings.isNeedShowEndZonePolygons(newZoomValue) || mapZoomSettings.isNeedShowEndZonePolygons(currentZoomLevel) != mapZoomSettings.isNeedShowEndZonePolygons(newZoomValue)) {
            viewState.showEndZones(mapZoomSettings.isNeedShowEndZonePolygons(newZoomValue))
        }
        if (forceUpdate || mapZoomSettings.isNeedShowEndZoneMarkers(currentZoomLevel) != mapZoomSettings.isNeedShowEndZoneMarkers(newZoomValue)) {
            viewState.showEndZoneMarkers(mapZoomSettings.isNeedShowEndZoneMarkers(newZoomValue))
        }
        if (forceUpdate || mapZoomSettings.vehicleMarkersState(currentZoomLevel) != mapZoomSettings.vehicleMarkersState(newZoomValue)) {
            viewState.showVehicleMarkers(
                mapZoomSettings.vehicleMarkersState(newZoomValue),
                filteredVehicleTypes
            )
        }
        // The selected vehicle is highlighted again after its markers may have been redrawn.
        currentlySelectedVehicle?.let { viewState.highlightVehicle(it) }
    }

    fun onInspectionAcceptClick(lockCode: String?) {
        if (lockCode.isNullOrBlank()) {
            // A null or blank code falls back to a fixed default.
            viewState.showScooterLockCode("0000")
        } else {
            viewState.showScooterLockCode(lockCode)
        }
        hideInspectionScreen()
    }

    fun onInspectionElectroAcceptClick() {
        viewState.showScooterLockElectro()
        hideInspectionScreen()
    }

    fun resume() {
        getProfileInfo()
        // The unread-news indicator is only updated once the nav drawer has been initialised.
        if (isNavDrawerInit) {
            viewState.showUnreadNewsIndicator(NewsRepositoryProvider.instance.hasUnreadNews())
        }
    }

    fun onReportBikeDamagesClick() {
        // The selected vehicle takes priority, then the first non-null activity. If neither
        // exists, nothing happens.
        val data = currentlySelectedVehicle ?: currentActivities.filterNotNull().firstOrNull()
        data?.let {
            viewState.showVehicleDamagesScreen(it)
        }
    }

    fun onRateAppClick() {
        viewState.showRateAppDialog()
    }

    fun onReportBikeProblemClick() {
        problemReportedInThisSession = true
    }
}
