/*
 * Runs the main map screen as the view side of MapPresenter: clicks, results and lifecycle events
 * go to the presenter, which answers through the MapView methods. Those methods draw markers,
 * polygons and polylines on the Google map and fill the selected-vehicle card, the drawer and the
 * slot panels. The map is null until onMapReady, so drawing methods return early before it, and
 * setCamera keeps its update in pendingCamera. Free vehicles live in vehicleMarkers, keyed by
 * identifier. Each slot index ties together panels, slotVehicle, directions and, through the
 * identifier, rentedMarkers. setupControlPanel must bind a slot before updates that look the slot
 * up by vehicle can show anything.
 */
package ru.altavan.app.ui.main.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_map.*
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import ru.altavan.app.App
import ru.altavan.app.broadcast_receiver.ConnectivityReceiver
import ru.altavan.app.broadcast_receiver.GpsSwitchStateReceiver
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.BonusesResponse
import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.NavMenuData
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.SocketVehicleLocationResponse
import ru.altavan.app.data.api.model.UserZoneStatusWarningModel
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneType
import ru.altavan.app.data.api.model.ZoneUsesEntriesResponse
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.base.BaseActivity
import ru.altavan.app.ui.depositUpgrade.DepositUpgradeDialog
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.ui.dialog.DialogFragmentScooterLockCode
import ru.altavan.app.ui.login.phone.EnterPhoneActivity
import ru.altavan.app.ui.main.bicycleFinishRentHintDialog.BicycleFinishRentHintDialog
import ru.altavan.app.ui.main.bikeDamages.BikeDamagesActivity
import ru.altavan.app.ui.main.fullRegistration.FullRegistrationActivity
import ru.altavan.app.ui.main.importantNews.DialogFragmentImportantNews
import ru.altavan.app.ui.main.insurance.InsuranceCaseActivity
import ru.altavan.app.ui.main.insurance.InsuranceInfo
import ru.altavan.app.ui.main.lastVehiclePhotosDialog.DialogFragmentLastVehiclePhotos
import ru.altavan.app.ui.main.lowBatteryDialog.DialogFragmentLowBattery
import ru.altavan.app.ui.main.news.NewsActivity
import ru.altavan.app.ui.main.orderHistory.OrderHistoryActivity
import ru.altavan.app.ui.main.orderSummary.OrderSummaryActivity
import ru.altavan.app.ui.main.profileInfo.ProfileInfoActivity
import ru.altavan.app.ui.main.qr.OpenByQrCodeActivity
import ru.altavan.app.ui.main.rateApp.RateAppDialog
import ru.altavan.app.ui.main.rentControlDialog.DialogFragmentRentControl
import ru.altavan.app.ui.main.reportProblem.EXTRA_TRANSPORT_NUMBER
import ru.altavan.app.ui.main.scooterPrepareInstruction.DgFragmentScooterCodeStartRentInstruction
import ru.altavan.app.ui.main.scooterPrepareInstruction.DgFragmentScooterElectroStartRentInstruction
import ru.altavan.app.ui.main.scooterRentHelpInstruction.ScooterRentHelpInstructionActivity
import ru.altavan.app.ui.main.search.SearchActivity
import ru.altavan.app.ui.main.userRequests.UserRequestsActivity
import ru.altavan.app.ui.main.vehicleTypeFilterDialog.VehicleTypeFilterDialogFragment
import ru.altavan.app.ui.main.wallet.MyWalletActivity
import ru.altavan.app.ui.main.wallet.dialog.AttentionDialog
import ru.altavan.app.ui.rentHelp.RentHelpActivity
import ru.altavan.app.utils.PermissionUtils
import ru.altavan.app.utils.gone
import ru.altavan.app.utils.show

/**
 * This is the extra key that showPackageScreen passes to MyWalletActivity, with the value 0.
 */
const val KEY_EMPTY_BALANCE = "KEY_EMPTY_BALANCE"
/**
 * These are anchor fractions of the icon's width and height. Only free-vehicle markers in
 * showVehiclesOnMap use them; rented markers keep the default anchor.
 */
const val BIKE_MARKER_X_ANCHOR = 0.5f
const val BIKE_MARKER_Y_ANCHOR = 0.654f

/** Slots of the per-activity panels, as in the presenter's arrays. */
private const val SLOTS = 5

/** Request codes of the screens whose answer the map reads. */
private const val REQUEST_PROFILE = 1
private const val REQUEST_SEARCH = 2
/**
 * onActivityResult checks this code before the result code, so returning from that screen starts
 * the inspection whatever the result was.
 */
private const val REQUEST_RENT_HELP = 3

/**
 * The main screen: the map with free vehicles and zones, the selected vehicle's card, one panel per
 * booked or rented vehicle, and the drawer with profile, bonuses and the other screens.
 */
class MapActivity : BaseActivity(), MapView, OnMapReadyCallback, NavViewAdapter.InteractionListener,
        RateAppDialog.RateAppListener, ConnectivityReceiver.ConnectivityReceiverListener,
        GpsSwitchStateReceiver.GpsReceiveListener {

    /**
     * Both receivers are registered in onResume and unregistered in onPause. This activity is
     * their listener through ConnectivityReceiverListener and GpsReceiveListener.
     */
    private val connectivityReceiver = ConnectivityReceiver()
    private val gpsReceiver = GpsSwitchStateReceiver()

    @InjectPresenter
    lateinit var presenter: MapPresenter

    /**
     * Moxy calls this to build the presenter, which passes in the shared analytics and config
     * instances.
     */
    @ProvidePresenter
    fun providePresenter() = MapPresenter(AnalyticServiceProvider.instance, ConfigRepositoryProvider.instance)

    /**
     * onCreate points this at the same view as selectedVehiclePanel.
     */
    lateinit var bottomSheetSelectedVehicleView: View
    /**
     * The adapter is replaced, not updated, whenever the menu changes, in showAuthInterface and
     * showNavigationDrawerMenu.
     */
    lateinit var navViewAdapter: NavViewAdapter
    /**
     * The map stays null until onMapReady. Every drawing method checks it first, and openVehicle
     * relies on it having been set.
     */
    var map: GoogleMap? = null
        private set

    /** Free vehicles on the map by number, with the vehicle each stands for. */
    private val vehicleMarkers = linkedMapOf<String, Pair<Marker, Vehicle>>()
    /**
     * Holds markers of booked or rented vehicles, keyed by identifier. They carry no tag, so
     * clicking them does nothing, and hideVehiclePanel removes them.
     */
    private val rentedMarkers = linkedMapOf<String, Marker>()
    /**
     * Use-zone outlines also give the holes of the fog layer in drawFogWar, so use zones drawn
     * after that call are not cut out of it.
     */
    private val useZonePolygons = mutableListOf<Polygon>()
    private val useZoneMarkers = mutableListOf<Marker>()
    private val endZonePolygons = mutableListOf<Polygon>()
    /**
     * End-zone markers carry their Zone as a tag, so a click on one loads that zone's data.
     */
    private val endZoneMarkers = mutableListOf<Marker>()
    /**
     * Holds both the hole polygons and the fog layer from drawFogWar; removeEndZones clears all of
     * them.
     */
    private val holePolygons = mutableListOf<Polygon>()
    /**
     * Holds one route per slot, indexed like panels.
     */
    private val directions = arrayOfNulls<Polyline>(SLOTS)
    /**
     * The single route drawn from a search result or a zone preview; each new one replaces the
     * last.
     */
    private var searchDirection: Polyline? = null
    /**
     * These TextViews are built in onCreate, one per slot. Each keeps its lines in its tag, as
     * described in panelLine.
     */
    private val panels = arrayOfNulls<TextView>(SLOTS)
    private val panelActivities = arrayOfNulls<ActivityData>(SLOTS)
    /** The vehicle number shown in each slot's panel. */
    private val slotVehicle = arrayOfNulls<String>(SLOTS)
    /**
     * The vehicle whose card is shown. showVehicleDirectionsInfo compares against it, and
     * hideSelectedVehiclePanel resets it to null.
     */
    private var selectedVehicle: Vehicle? = null
    /** The chosen vehicle's activity slot and status (-1 and NA for a free vehicle). */
    private var chosenSlot = -1
    private var chosenStatus = ActivityStatus.NA
    private var hasMaxRents = false
    /**
     * The last filtered set, kept so that showVehiclesOnMap hides newly added markers of those
     * types too.
     */
    private var filteredTypes: Set<VehicleModel.Type> = emptySet()
    /**
     * Mirrors the parking button. A click asks the presenter for the opposite value, and
     * enableParkingFilter writes the answer back.
     */
    private var parkingFilter = false
    /**
     * Each entry is a title and its action. A drawer row's position indexes straight into this
     * list, so its order must match the adapter's rows.
     */
    private var menuItems = listOf<Pair<String, () -> Unit>>()
    /**
     * The map's camera-idle events are fed into this subject through CameraIdleListener and
     * debounced in onMapReady.
     */
    private val cameraIdle = PublishSubject.create<Int>()
    private var cameraIdleDisposable: Disposable? = null
    /** A camera move asked for before the map was ready; it is made once it is. */
    private var pendingCamera: CameraUpdate? = null
    /** A vehicle number the start screen was given; its card opens once the vehicle is loaded. */
    private var scannedVehicleNumber: String? = null
    /**
     * One listener instance serves both providers in requestLocationUpdates, so onDestroy can
     * remove both subscriptions with one removeUpdates call.
     */
    private val locationListener = LocationListener { presenter.onLocation(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        bottomSheetSelectedVehicleView = selectedVehiclePanel
        // Splash passes is_auth when it found no session: the map is shown to a guest.
        presenter.setAuth(!intent.getBooleanExtra("is_auth", false))
        // The drawer starts empty and is filled by showNavigationDrawerMenu.
        navViewAdapter = NavViewAdapter(mutableListOf(), this)
        navRecycler.layoutManager = LinearLayoutManager(this)
        navRecycler.adapter = navViewAdapter

        menuButton.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        filterButton.setOnClickListener { showVehicleTypeFilter() }
        parkingButton.setOnClickListener { presenter.onParkingFilterClick(!parkingFilter) }
        locationButton.setOnClickListener { presenter.onLocationClick() }
        refreshButton.setOnClickListener { presenter.onRefreshClick() }
        // The search screen gets the repository's current position. Its result is read in
        // onActivityResult under REQUEST_SEARCH.
        searchButton.setOnClickListener {
            val position = LocationRepositoryProvider.instance.getCurrentLocation()
            startActivityForResult<SearchActivity>(REQUEST_SEARCH, "latitude" to position.latitude, "longitude" to position.longitude)
        }
        loginButton.setOnClickListener { presenter.onLoginClick() }
        // The scan button and the card's main button both lead to the same presenter call.
        scanButton.setOnClickListener { presenter.onRentClick() }
        primaryActionButton.setOnClickListener { presenter.onRentClick() }
        secondaryActionButton.setOnClickListener {
            // The button is disabled at once, so a second tap cannot send a second book or cancel
            // request. applyChosenButtons enables it again.
            it.isEnabled = false
            // A booked vehicle's card cancels that slot's booking; any other card books the
            // vehicle.
            if (chosenStatus == ActivityStatus.BOOKING) presenter.onCancelBookClick(chosenSlot) else presenter.onBookClick()
        }
        // chosenSlot is -1 for a free vehicle, but applyChosenButtons only shows this button when
        // the vehicle is booked and has a slot of 0 or more.
        beepButton.setOnClickListener { presenter.onBeepClick(chosenSlot) }
        zoneWarningText.setOnClickListener { presenter.onToolbarClick() }
        saveEmailButton.setOnClickListener { presenter.saveEmail(emailForBonusesEdit.text.toString()) }
        logoutButton.setOnClickListener { alert(LogoutAlert(this)).show() }
        // Each iteration captures its own i, so each panel reports its own slot index when
        // clicked.
        for (i in 0 until SLOTS) {
            panels[i] = TextView(this).apply {
                setPadding(0, 8, 0, 8)
                gone()
                setOnClickListener { presenter.onOrderControlPanelClick(i) }
                rentPanels.addView(this)
            }
        }

        val fragment = SupportMapFragment()
        // commitNow attaches the fragment synchronously before getMapAsync is asked for the map.
        // onMapReady then arrives later, on the main thread.
        supportFragmentManager.beginTransaction().replace(R.id.mapContainer, fragment).commitNow()
        fragment.getMapAsync(this)
        if (!presenter.isUserAuth()) showAuthInterface()
        // The number is kept until showVehiclesOnMap finds a marker with that identifier and opens
        // its card.
        scannedVehicleNumber = intent.getStringExtra("extra_vehicle_number_scanned")
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        @SuppressLint("MissingPermission")
        val location = if (hasLocationPermission()) manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
        presenter.showNews(location ?: Location(LocationManager.GPS_PROVIDER), Locale.getDefault())
        presenter.userProperties(this)
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        // The marker's tag decides the action: a Vehicle opens its card, and a Zone loads its
        // data. Returning true consumes the click, so the map's default handling (info window,
        // centring) never runs. Untagged markers, such as rented and use-zone ones, therefore do
        // nothing.
        map.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                (marker.tag as? Vehicle)?.let { openVehicle(it) }
                (marker.tag as? Zone)?.let { presenter.loadDataZone(it) }
                return true
            }
        })
        map.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(point: LatLng) = presenter.onMapClick()
        })
        // Because of the debounce, a burst of idle events within 500 ms leads to one onCameraIdle.
        // Disposing in onDestroy stops it from firing after the activity is gone.
        map.setOnCameraIdleListener(CameraIdleListener(cameraIdle))
        // Vehicles are reloaded once the camera has rested for half a second.
        cameraIdleDisposable = cameraIdle.debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onCameraIdle() }
        // Only the last camera update requested before the map was ready is applied; earlier ones
        // were overwritten.
        pendingCamera?.let { map.moveCamera(it) }
        pendingCamera = null
        // This is called last, so the presenter's first drawing calls find the map and its
        // listeners already in place.
        presenter.onMapReady()
    }

    private fun openVehicle(vehicle: Vehicle) {
        // The camera target and zoom are saved before the vehicle click reaches the presenter. The
        // !! is backed by both callers: marker clicks exist only after onMapReady, and
        // showVehiclesOnMap returns while the map is null.
        presenter.setTargetCoordinates(map!!.cameraPosition.target)
        presenter.setLastZoom(map!!.cameraPosition.zoom)
        presenter.onVehicleClick(vehicle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The order matters. The rent-help result is handled for any result code, other non-OK
        // results are ignored, and only then are the profile exit flag and the search result read.
        when {
            requestCode == REQUEST_RENT_HELP -> presenter.startInspectionMode()
            resultCode != RESULT_OK -> Unit
            requestCode == REQUEST_PROFILE && data?.getBooleanExtra("exit", false) == true -> LogoutAlert(this).logOut()
            // The most recently stored search point gets a route; if nothing is stored, nothing is
            // drawn.
            requestCode == REQUEST_SEARCH -> StorageRepositoryImpl.getSearchPoints().lastOrNull()?.let { presenter.drawDirection(it) }
        }
    }

    private fun onCameraIdle() {
        val map = map ?: return
        val position = map.cameraPosition
        // The visible region is handed over before loadMap, so that load can use the new region.
        presenter.mapVisibleRegion = map.projection.visibleRegion
        presenter.onMapZoomed(position.zoom)
        // currentZoomLevel is set only after onMapZoomed, so during that call it still holds the
        // previous zoom.
        presenter.currentZoomLevel = position.zoom
        presenter.loadMap(position.target, false)
        presenter.onCheckEndZoneForDraw(position.target)
    }

    override fun onResume() {
        super.onResume()
        App.instance.setConnectivityListener(this)
        // Registration here must stay paired with unregisterReceiver in onPause. Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        gpsReceiver.initGpsListener(this)
        registerReceiver(gpsReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        // The presenter is resumed only for an authorized user, but onPause calls its pause
        // methods in every case.
        if (presenter.isUserAuth()) {
            presenter.onMoveToForeground()
            presenter.resume()
        }
    }

    override fun onPause() {
        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(gpsReceiver)
        gpsReceiver.unbindGpsListener()
        App.instance.removeConnectivityListener()
        presenter.onPause()
        presenter.onMoveToBackground()
        super.onPause()
    }

    /** The presenter subscribes to live updates only while online; back online, it does so again. */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Messages are re-subscribed only on a change from offline to online. Two true calls in a
        // row resubscribe at most once, and a false call just records the loss.
        val back = isConnected && !presenter.hasNetworkConnection
        presenter.hasNetworkConnection = isConnected
        if (back) presenter.subscribeToMessages()
    }

    /** GPS switched on: the location is asked for again. */
    override fun onStateChanged(state: Boolean) {
        // Location updates restart only when GPS turns on and the permission is held; a switch-off
        // changes nothing here.
        if (state && hasLocationPermission()) requestLocationUpdates()
    }

    override fun onDestroy() {
        cameraIdleDisposable?.dispose()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The presenter gets the request code and the current permission state, not grantResults.
        presenter.onLocationPermissionRequestResult(requestCode, hasLocationPermission())
    }

    private fun hasLocationPermission() = PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun showVehicleTypeFilter() {
        VehicleTypeFilterDialogFragment().apply {
            // The receiver is qualified so that presenter resolves to this activity's presenter
            // inside the fragment's apply block.
            setOnFilterChangedListener { this@MapActivity.presenter.onFilterChanged(it) }
        }.show(supportFragmentManager, "vehicle_type_filter")
    }

    // ---- markers and zones

    private fun vehicleIcon(vehicle: Vehicle, rented: Boolean, highlighted: Boolean = false) = BitmapDescriptorFactory.fromResource(
            if (vehicle.model.type == VehicleModel.Type.Scooter) when {
                // A rented vehicle gets the rented icon even when highlighted. Any type other than
                // Scooter uses the bike icons.
                rented -> R.drawable.ic_scooter_marker_rented
                highlighted -> R.drawable.ic_scooter_marker_choosen
                else -> R.drawable.ic_scooter_marker_free
            } else when {
                rented -> R.drawable.ic_bike_rented_tooltip
                highlighted -> R.drawable.ic_bike_choosen_tooltip
                else -> R.drawable.ic_bike_marker_free
            })

    private fun MapCoordinates.latLng() = LatLng(latitude, longitude)

    override fun showVehiclesOnMap(vehicles: List<Vehicle>, rentedVehicles: Array<Vehicle>, isParkingFilterEnabled: Boolean,
                                   vehicleMarkersState: MapScaleSettings.VehicleMarkerState) {
        val map = map ?: return
        for (vehicle in vehicles) {
            // An older marker for the same identifier is removed first, so reloading the same
            // vehicles never stacks duplicate markers.
            vehicleMarkers.remove(vehicle.vehicleInfo.identifier)?.first?.remove()
            val marker = map.addMarker(MarkerOptions().position(vehicle.vehicleInfo.location.latLng())
                    .anchor(BIKE_MARKER_X_ANCHOR, BIKE_MARKER_Y_ANCHOR).icon(vehicleIcon(vehicle, false)))
            // The Vehicle tag is what the marker-click listener in onMapReady reads to open the
            // card.
            marker.tag = vehicle
            vehicleMarkers[vehicle.vehicleInfo.identifier] = marker to vehicle
        }
        rentedVehicles.forEach { updateRentedMarker(it.vehicleInfo.identifier, it.vehicleInfo.location.latLng(), it) }
        // Visibility is reapplied with the stored type filter, so new markers follow the current
        // filters.
        showVehicleMarkers(vehicleMarkersState, filteredTypes, isParkingFilterEnabled)
        // The start screen's vehicle opens only once it appears among the free markers. Clearing
        // the number first means a later reload does not open it again.
        scannedVehicleNumber?.let { vehicleMarkers[it] }?.let {
            scannedVehicleNumber = null
            openVehicle(it.second)
        }
    }

    /**
     * An existing marker is just moved. A new one is added only when a Vehicle is supplied, so
     * socket updates (vehicle null) for an unknown identifier are ignored.
     */
    private fun updateRentedMarker(number: String, position: LatLng, vehicle: Vehicle?) {
        val marker = rentedMarkers[number]
        if (marker != null) {
            marker.position = position
        } else if (vehicle != null) {
            map?.addMarker(MarkerOptions().position(position).icon(vehicleIcon(vehicle, true)))?.let { rentedMarkers[number] = it }
        }
    }

    /**
     * Only free-vehicle markers are cleared; rented markers and zones stay.
     */
    override fun removeVehicleMarkers() {
        vehicleMarkers.values.forEach { it.first.remove() }
        vehicleMarkers.clear()
    }

    override fun showVehicleMarkers(vehicleMarkersState: MapScaleSettings.VehicleMarkerState?, filteredVehicleTypes: Set<VehicleModel.Type>,
                                    parkingFilterEnabled: Boolean) {
        filteredTypes = filteredVehicleTypes
        enableParkingFilter(parkingFilterEnabled)
        for ((marker, vehicle) in vehicleMarkers.values) {
            // A marker is shown only when the parking filter is off and its type is not in the
            // set. For example, with the set holding Scooter, scooter markers hide and bikes stay
            // visible.
            marker.isVisible = !parkingFilterEnabled && vehicle.model.type !in filteredVehicleTypes
        }
    }

    override fun highlightVehicle(vehicleLocations: Vehicle) {
        // Only a vehicle that has a free marker gets the chosen icon; otherwise nothing happens.
        vehicleMarkers[vehicleLocations.vehicleInfo.identifier]?.first?.setIcon(vehicleIcon(vehicleLocations, false, true))
    }

    override fun removeVehicleHighlight(state: MapScaleSettings.VehicleMarkerState, vehicleLocations: Vehicle) {
        vehicleMarkers[vehicleLocations.vehicleInfo.identifier]?.first?.setIcon(vehicleIcon(vehicleLocations, false))
    }

    override fun updateVehicleState(selectedVehicleState: Vehicle, selectedVehicle: Array<Vehicle>,
                                    vehicleMarkersState: MapScaleSettings.VehicleMarkerState) {
        val number = selectedVehicleState.vehicleInfo.identifier
        // The free marker is always dropped. It is redrawn only if the vehicle is missing from the
        // given array, so a vehicle listed there stays off the free layer.
        vehicleMarkers.remove(number)?.first?.remove()
        if (selectedVehicle.none { it.vehicleInfo.identifier == number }) {
            showVehiclesOnMap(listOf(selectedVehicleState), emptyArray(), parkingFilter, vehicleMarkersState)
        }
    }

    override fun updateRentedVehicle(vehicleLocationResponse: SocketVehicleLocationResponse, endZone: Zone?) {
        updateRentedMarker(vehicleLocationResponse.bikeIdentifier, vehicleLocationResponse.location.latLng(), null)
        // The zone line appears only when the vehicle is bound to a slot.
        slotOf(vehicleLocationResponse.bikeIdentifier)?.let { zoneLine(it, endZone) }
    }

    override fun drawUseZone(useZones: ZoneUsesEntriesResponse) {
        val map = map ?: return
        // Each call appends one polygon and one titled marker.
        useZonePolygons += map.addPolygon(PolygonOptions().addAll(useZones.coordinates.map { it.latLng() })
                .strokeColor(Color.BLUE).fillColor(Color.TRANSPARENT))
        useZoneMarkers += map.addMarker(MarkerOptions().position(useZones.center.latLng()).title(useZones.name))
    }

    override fun showUseZoneMarker(needShowUseZoneMarkers: Boolean) = useZoneMarkers.forEach { it.isVisible = needShowUseZoneMarkers }

    override fun drawEndZone(endZones: List<Zone>, vehicleTypes: List<VehicleModel>) {
        val map = map ?: return
        for (zone in endZones) {
            endZonePolygons += map.addPolygon(PolygonOptions().addAll(zone.zoneInfo.coordinates.map { it.latLng() })
                    .strokeColor(Color.GREEN).fillColor(0x3300FF00))
            // The tag makes a click on this marker load the zone through presenter.loadDataZone.
            endZoneMarkers += map.addMarker(MarkerOptions().position(zone.zoneInfo.center.latLng()).title(zone.zoneInfo.name)).also { it.tag = zone }
        }
    }

    override fun drawHoles(holes: List<Zone>) {
        val map = map ?: return
        holes.forEach {
            holePolygons += map.addPolygon(PolygonOptions().addAll(it.zoneInfo.coordinates.map { c -> c.latLng() }).fillColor(0x55FF0000))
        }
    }

    /**
     * Covers the map with a tinted rectangle whose holes are the use-zone outlines drawn so far.
     * Latitude stops at ±85, and longitude at 179.9, because LatLng turns 180 into -180, which
     * would collapse the east and west edges into one.
     */
    override fun drawFogWar() {
        val map = map ?: return
        val world = listOf(LatLng(-85.0, -180.0), LatLng(85.0, -180.0), LatLng(85.0, 179.9), LatLng(-85.0, 179.9))
        holePolygons += map.addPolygon(PolygonOptions().addAll(world).fillColor(0x22000000).apply {
            useZonePolygons.forEach { addHole(it.points) }
        })
    }

    override fun showEndZones(needShowEndZonePolygons: Boolean) = endZonePolygons.forEach { it.isVisible = needShowEndZonePolygons }

    override fun showEndZoneMarkers(needShowEndZoneMarkers: Boolean) = endZoneMarkers.forEach { it.isVisible = needShowEndZoneMarkers }

    /**
     * Removes end zones, hole polygons and the fog layer, but leaves use zones in place.
     */
    override fun removeEndZones() {
        (endZonePolygons + holePolygons).forEach { it.remove() }
        endZoneMarkers.forEach { it.remove() }
        endZonePolygons.clear(); holePolygons.clear(); endZoneMarkers.clear()
    }

    override fun enableParkingFilter(enabled: Boolean) {
        parkingFilter = enabled
        parkingButton.isSelected = enabled
    }

    override fun updateWithParkingFilter(currentActivities: List<ActivityData>) {
        endZonePolygons.forEach { it.isVisible = true }
    }

    override fun setupVehicleTypeFilterButton(isFilterEnabled: Boolean) {
        filterButton.isSelected = isFilterEnabled
        filterButton.setText(if (isFilterEnabled) R.string.map_filter_on else R.string.map_filter)
    }

    // ---- camera and location

    override fun getMyCoordinate() = checkLocationPermission(SHOW_LOCATION_REQUEST)

    /**
     * The presenter gets the request code together with the current permission state and decides
     * the next step.
     */
    override fun checkLocationPermission(requestCode: Int) = presenter.onLocationPermissionResult(requestCode, hasLocationPermission())

    override fun requestLocationPermission(requestCode: Int) =
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each provider the device has is subscribed with a minimum of 5000 ms and 5 m between
        // updates. Its last known fix, if any, is reported at once, so the presenter gets a
        // position before the first update arrives.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (manager.allProviders.contains(provider)) {
                manager.requestLocationUpdates(provider, 5000L, 5f, locationListener)
                manager.getLastKnownLocation(provider)?.let { presenter.onLocation(it) }
            }
        }
    }

    override fun showCurrentLocationOnMap() {
        // The my-location layer is turned on only when the permission is granted; the map would
        // throw a SecurityException otherwise.
        map?.isMyLocationEnabled = hasLocationPermission()
    }

    override fun centerVehicleLocation(latitude: Double, longitude: Double) = setCamera(latitude, longitude, 17)

    override fun locationReturn(latitude: Double, longitude: Double, mapScreenCameraPosition: Float) {
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), mapScreenCameraPosition))
    }

    override fun moveZoomCamera(latitude: Double, longitude: Double, preferredCameraPosition: Int) =
            locationReturn(latitude, longitude, preferredCameraPosition.toFloat())

    override fun setCamera(latitude: Double, longitude: Double, zoomLevel: Int) {
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoomLevel.toFloat())
        // Before onMapReady, the update is kept in pendingCamera and applied there, replacing any
        // earlier pending one.
        map?.moveCamera(update) ?: run { pendingCamera = update }
    }

    override fun focusArea(coordinates: List<MapCoordinates>) {
        // LatLngBounds.Builder.build throws on an empty builder, so an empty list leaves the
        // camera alone. The 100 passed below is padding in pixels.
        if (coordinates.isEmpty()) return
        val bounds = LatLngBounds.builder().apply { coordinates.forEach { include(it.latLng()) } }.build()
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
    }

    override fun drawVehicleDirections(coordinates: List<MapCoordinates>) {
        // This always writes slot 0 of directions, so clearVehicleDirections removes this route
        // only when called with 0.
        directions[0]?.remove()
        directions[0] = map?.addPolyline(PolylineOptions().addAll(coordinates.map { it.latLng() }).color(Color.BLUE))
    }

    override fun drawVehicleDirectionsFromSearch(coordinates: List<MapCoordinates>) {
        searchDirection?.remove()
        searchDirection = map?.addPolyline(PolylineOptions().addAll(coordinates.map { it.latLng() }).color(Color.MAGENTA))
    }

    override fun clearVehicleDirections(selectedVehicle: Int) {
        directions[selectedVehicle]?.remove()
        directions[selectedVehicle] = null
    }

    override fun clearSearchDirection() {
        searchDirection?.remove()
        searchDirection = null
    }

    override fun refreshFinish() {
        refreshButton.isEnabled = true
    }

    // ---- selected vehicle

    override fun showVehicleSelectedInfo(vehicle: Vehicle, minutesLeft: Int, address: String, metersLeft: Int,
                                         directionsError: RatesResponse?, selectedVehicle: VehicleModel?,
                                         needShowPowerReserveInKm: Boolean, maxBatteryPercentage: Int,
                                         batteryNearBottomPercentage: Int, batteryNearMiddlePercentage: Int,
                                         fbEventCharge: Boolean) {
        // The parameter selectedVehicle here is a VehicleModel and shadows the field, so the field
        // needs this.
        this.selectedVehicle = vehicle
        val charge = vehicle.vehicleInfo.charge
        // A model name M and an identifier 1234 give "M 1234". With no model, trim drops the
        // leading space, leaving "1234".
        vehicleNumberText.text = "${selectedVehicle?.name ?: ""} ${vehicle.vehicleInfo.identifier}".trim()
        // The text shows kilometres left when asked to, otherwise the battery percentage. Either
        // way the colour below follows batteryPercent.
        vehicleChargeText.text = if (needShowPowerReserveInKm) getString(R.string.map_power_reserve, charge.remainKm.toInt())
        else getString(R.string.map_charge, charge.batteryPercent)
        // With batteryNearBottomPercentage 50 and batteryNearMiddlePercentage 20, a charge of 60
        // gets the first colour, 30 the second, and 10 red.
        vehicleChargeText.setTextColor(when {
            charge.batteryPercent >= batteryNearBottomPercentage -> Color.rgb(0x2E, 0x7D, 0x32)
            charge.batteryPercent >= batteryNearMiddlePercentage -> Color.rgb(0xF9, 0xA8, 0x25)
            else -> Color.RED
        })
        // The text is built from the RatesResponse passed as directionsError: its name and, when
        // debit is set, the formatted debit over periodMinute minutes, with a missing period shown
        // as 1. A null rate leaves the text empty.
        vehicleTariffText.text = directionsError?.let { rate ->
            listOfNotNull(rate.name,
                    rate.debit?.let { "${it.getValueFormatted()} / ${rate.periodMinute ?: 1}${getString(R.string.minute)}" }).joinToString(", ")
        } ?: ""
        vehicleAddressText.text = address
        vehicleRouteText.text = getString(R.string.map_walking_route, minutesLeft, metersLeft)
        // The card's buttons follow chosenStatus and chosenSlot, which hideSelectedVehiclePanel
        // resets to a free vehicle.
        applyChosenButtons()
        selectedVehiclePanel.show()
        scanButton.gone()
        zoneInfoPanel.gone()
    }

    override fun showVehicleDirectionsInfo(vehicle: Vehicle, minutesLeft: Int, address: String, metersLeft: Int, selectedVehicle: Int) {
        // The card is updated only while it is visible and shows an equal vehicle, so a late
        // answer for another vehicle leaves it unchanged.
        if (selectedVehiclePanel.visibility == View.VISIBLE && this.selectedVehicle == vehicle) {
            vehicleAddressText.text = address
            vehicleRouteText.text = getString(R.string.map_walking_route, minutesLeft, metersLeft)
        }
        // Here selectedVehicle is a slot index. The slot's route line changes only if that slot
        // holds this identifier, and getOrNull keeps an out-of-range index from throwing.
        if (slotVehicle.getOrNull(selectedVehicle) == vehicle.vehicleInfo.identifier) panelLine(selectedVehicle, "route", getString(R.string.map_walking_route, minutesLeft, metersLeft))
    }

    override fun hideSelectedVehiclePanel() {
        selectedVehicle = null
        // Resetting the slot and status makes the next card act on a free vehicle until
        // showChosenVehicleInterface says otherwise.
        chosenSlot = -1
        chosenStatus = ActivityStatus.NA
        selectedVehiclePanel.gone()
        scanButton.show()
    }

    override fun showMainInterface(hasMaxRents: Boolean) {
        this.hasMaxRents = hasMaxRents
        hideSelectedVehiclePanel()
        zoneInfoPanel.gone()
        loginButton.gone()
        // Passing 1 or 0 picks the "take another" or the scan label.
        setupScanButton(if (hasMaxRents) 1 else 0)
    }

    override fun showAuthInterface() {
        hideSelectedVehiclePanel()
        (0 until SLOTS).forEach { hideVehiclePanel(it) }
        scanButton.gone()
        loginButton.show()
        profilePhoneText.text = ""
        profileStatsText.text = ""
        setRegistrationState(MapView.FullRegistrationState.RegistrationFinished)
        bonusesText.text = ""
        emailForBonusesLayout.gone()
        logoutButton.gone()
        menuItems = emptyList()
        // A fresh empty adapter replaces the menu, and menuItems is emptied with it, so row clicks
        // find nothing.
        navViewAdapter = NavViewAdapter(mutableListOf(), this)
        navRecycler.adapter = navViewAdapter
        drawerLayout.closeDrawers()
    }

    override fun showChosenVehicleInterface(status: ActivityStatus, selectedVehicle: Int) {
        chosenStatus = status
        chosenSlot = selectedVehicle
        applyChosenButtons()
        selectedVehiclePanel.show()
        scanButton.gone()
    }

    /** A free vehicle can be booked; a booked one can be cancelled or beeped. */
    private fun applyChosenButtons() {
        // Both conditions are needed: a booking status without a slot still shows the book label
        // and keeps the beep button hidden.
        val booked = chosenStatus == ActivityStatus.BOOKING && chosenSlot >= 0
        secondaryActionButton.setText(if (booked) R.string.map_cancel_booking else R.string.map_book)
        secondaryActionButton.isEnabled = true
        if (booked) beepButton.show() else beepButton.gone()
    }

    override fun showBookingConfirmation(selectedVehicleType: VehicleModel.Type, bookingsLeft: Int, allowableBookingCountPerDay: Int) {
        val vehicle = getString(if (selectedVehicleType == VehicleModel.Type.Scooter) R.string.map_vehicle_scooter else R.string.map_vehicle_bike)
        // BookingConfirmationAlert receives this activity and handles the answer.
        alert(getString(R.string.map_booking_confirmation, vehicle, bookingsLeft, allowableBookingCountPerDay), null, BookingConfirmationAlert(this)).show()
    }

    override fun showBookingCancelConfirmation(bookingsLeft: Int, activitySelected: Int) {
        // The slot index is handed to the cancel alert, so the answer cancels the right booking.
        alert(getString(R.string.map_booking_cancel_confirmation, bookingsLeft), null, BookingCancelAlert(this, activitySelected)).show()
    }

    // ---- booking and ride panels

    /** Sets one line of a slot's panel (empty text removes it) and shows the panel. */
    private fun panelLine(slot: Int, key: String, text: String) {
        // The tag holds a LinkedHashMap from line key to text. Lines keep the order of their first
        // put, and later puts change the text in place. So status, then timer gives
        // "status\ntimer", and a new timer value stays second. Empty text removes the line, yet
        // the panel is still shown.
        val panel = panels.getOrNull(slot) ?: return
        @Suppress("UNCHECKED_CAST")
        val lines = (panel.tag as? MutableMap<String, String>) ?: linkedMapOf<String, String>().also { panel.tag = it }
        if (text.isEmpty()) lines.remove(key) else lines[key] = text
        panel.text = lines.values.joinToString("\n")
        panel.show()
    }

    /** The panel slot of a booked or rented vehicle, or null. */
    private fun slotOf(identifier: String) = slotVehicle.indexOf(identifier).takeIf { it >= 0 }

    /**
     * Removes the line from every bound slot; unbound slots are skipped, so hidden panels are not
     * shown again.
     */
    private fun removeLine(key: String) = (0 until SLOTS).forEach { if (slotVehicle[it] != null) panelLine(it, key, "") }

    /**
     * Any status not listed is shown by its enum name.
     */
    private fun statusText(status: ActivityStatus) = when (status) {
        ActivityStatus.BOOKING -> getString(R.string.map_status_booking)
        ActivityStatus.OPENING -> getString(R.string.map_status_opening)
        ActivityStatus.ORDERED -> getString(R.string.map_status_ordered)
        ActivityStatus.WAITING -> getString(R.string.map_status_waiting)
        else -> status.name
    }

    /**
     * The payment alarm constant maps to the not-money text and the literal Zone to the zone text;
     * any other code is shown as received.
     */
    private fun alarmText(code: String) = when (code) {
        ActivityData.ACTIVITY_ALARM_PAYMENT -> getString(R.string.not_money)
        "Zone" -> getString(R.string.map_alarm_zone)
        else -> code
    }

    override fun showOrderedVehicleInterface(selectedVehicle: Int, status: ActivityStatus) {
        // The slot's status line is updated before the selected-vehicle card closes.
        panelLine(selectedVehicle, "status", statusText(status))
        hideSelectedVehiclePanel()
    }

    override fun showRideInterface(selectedVehicle: Int, status: ActivityStatus, hasMaxRents: Boolean, showAlert: Boolean, alarm: List<String>?) {
        this.hasMaxRents = hasMaxRents
        panelLine(selectedVehicle, "status", statusText(status))
        // Codes are joined with Kotlin's default ", " separator, so [Zone, X] gives the zone text,
        // then ", X". A null or empty list leaves any older alarm line unchanged.
        alarm?.takeIf { it.isNotEmpty() }?.let { panelLine(selectedVehicle, "alarm", it.joinToString { code -> alarmText(code) }) }
        hideSelectedVehiclePanel()
    }

    override fun updateActivityData(activityData: ActivityData, endZone: Zone?) {
        // Nothing happens until setupControlPanel has bound this vehicle's identifier to a slot.
        val slot = slotOf(activityData.vehicle.vehicleInfo.identifier) ?: return
        panelActivities[slot] = activityData
        panelLine(slot, "status", statusText(activityData.status))
        zoneLine(slot, endZone)
    }

    /**
     * A null zone removes the line, so leaving an end zone clears it.
     */
    private fun zoneLine(slot: Int, endZone: Zone?) =
            panelLine(slot, "zone", if (endZone != null) getString(R.string.map_in_end_zone, endZone.zoneInfo.name) else "")

    override fun setupControlPanel(activityData: Vehicle, selectedVehicle: Int, maxBatteryPercentage: Int) {
        // Binding the identifier here is what lets the identifier-based methods find this slot.
        // The head line goes first only if the panel has no lines yet.
        slotVehicle[selectedVehicle] = activityData.vehicleInfo.identifier
        panelLine(selectedVehicle, "head", activityData.vehicleInfo.identifier)
        panelLine(selectedVehicle, "charge", getString(R.string.map_charge, activityData.vehicleInfo.charge.batteryPercent))
    }

    override fun hideVehiclePanel(selected: Int) {
        // The rented marker is found through the slot's identifier, so it must be removed before
        // slotVehicle is cleared.
        slotVehicle[selected]?.let { rentedMarkers.remove(it)?.remove() }
        panelActivities[selected] = null
        slotVehicle[selected] = null
        // Clearing the tag means the next vehicle in this slot starts with a fresh line order.
        panels[selected]?.apply { tag = null; text = ""; gone() }
    }

    /**
     * The seconds are split into minutes and seconds, so 125 gives 2 and 5.
     */
    override fun updateBookingTimer(timeSeconds: Int, selectedVehicle: Int) =
            panelLine(selectedVehicle, "timer", getString(R.string.map_booking_timer, timeSeconds / 60, timeSeconds % 60))

    /**
     * The seconds are split into hours, minutes and seconds, so 3725 gives 1, 2 and 5.
     */
    override fun updateRideTime(timeSeconds: Long, selectedVehicle: Int) =
            panelLine(selectedVehicle, "timer", getString(R.string.map_ride_timer, timeSeconds / 3600, timeSeconds / 60 % 60, timeSeconds % 60))

    /**
     * This shares the holiday key with changeLowBatteryHolidayTimerToAlarmZone, so either call
     * replaces the other's text.
     */
    override fun updateLowBatteryHolidayTimer(lowBatteryHolidayMinutesLeft: Int, activitySelected: Int) =
            panelLine(activitySelected, "holiday", getString(R.string.map_low_battery_holiday, lowBatteryHolidayMinutesLeft))

    override fun changeLowBatteryHolidayTimerToAlarmZone(selectedVehicle: Int) =
            panelLine(selectedVehicle, "holiday", getString(R.string.map_low_battery_holiday_alarm_zone))

    override fun updateRidePrice(activitySelected: Int, price: String) = panelLine(activitySelected, "price", price)

    override fun updateRideStatistics(distanceKm: Double, calories: Double, vehicle: Vehicle, selectedVehicle: Int) =
            panelLine(selectedVehicle, "stats", getString(R.string.map_ride_stats, distanceKm, calories.toInt()))

    override fun showDistanceToBookedVehicle(selectedVehicle: Int, distance: Int) = panelLine(selectedVehicle, "route", getString(R.string.map_distance_to_vehicle, distance))

    /**
     * The line shows kilometres left when asked to, otherwise the battery percentage;
     * vehicleLocations is not read.
     */
    override fun updateChargeInfo(positionActivitySelected: Int, vehicleLocations: Vehicle?, charge: ChargeResponse, isNeedShowPowerReserveInKm: Boolean) =
            panelLine(positionActivitySelected, "charge",
                    if (isNeedShowPowerReserveInKm) getString(R.string.map_power_reserve, charge.remainKm.toInt()) else getString(R.string.map_charge, charge.batteryPercent))

    override fun setupScanButton(activeRents: Int) {
        scanButton.setText(if (activeRents > 0) R.string.map_take_another else R.string.map_scan)
        // The button is never hidden here. It is shown only while the card is hidden and the user
        // is authorized.
        if (selectedVehiclePanel.visibility != View.VISIBLE && presenter.isUserAuth()) scanButton.show()
    }

    override fun showInspectionModeScreen(inspectionModeTimeoutSeconds: Long, seccondsLeft: Long, activityData: ActivityData) {
        val slot = slotOf(activityData.vehicle.vehicleInfo.identifier) ?: return
        // firstTick is true while the panel's lines have no inspection key, including a null tag.
        // So the choice dialog opens on the first tick only, and later ticks just update the
        // countdown.
        val firstTick = (panels[slot]?.tag as? Map<*, *>)?.containsKey("inspection") != true
        panelLine(slot, "inspection", getString(R.string.map_inspection_left, seccondsLeft))
        if (firstTick) showInspectionChoices(activityData)
    }

    /** What the rider may do while inspecting: accept the vehicle, open its lock again, see its last photos. */
    private fun showInspectionChoices(activityData: ActivityData) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.map_inspection_message, activityData.vehicle.vehicleInfo.identifier))
            .setPositiveButton(R.string.map_inspection_accept) { _, _ ->
                val scooter = activityData.vehicle.model.type == VehicleModel.Type.Scooter
                // A scooter with an electro lock and a scooter with a code lock go to different
                // presenter calls. Every other case just ends the inspection screen.
                when {
                    scooter && activityData.lockType == LockType.Electro -> presenter.onInspectionElectroAcceptClick()
                    scooter && activityData.lockType == LockType.Code -> presenter.onInspectionAcceptClick(activityData.lockCode)
                    else -> presenter.hideInspectionScreen()
                }
            }
            .setNegativeButton(R.string.open_lock) { _, _ -> presenter.openLockBike() }
            .setNeutralButton(R.string.map_inspection_last_photos) { _, _ -> presenter.onShowLastVehiclePhotosClick() }
            .show()
    }

    /**
     * The inspection line is removed from every bound slot, so the next inspection counts as a
     * first tick again.
     */
    override fun hideInspectionScreen() = removeLine("inspection")

    override fun showOpeningClosingLockInterface(activityData: ActivityData) {
        // A vehicle not bound to a slot gets no lock line.
        slotOf(activityData.vehicle.vehicleInfo.identifier)?.let { panelLine(it, "lock", getString(R.string.map_lock_opening)) }
    }

    override fun hideOpeningClosingLockInterface() = removeLine("lock")

    override fun showOpenedLockInterface(activityData: Vehicle) {
        slotOf(activityData.vehicleInfo.identifier)?.let { panelLine(it, "lock", getString(R.string.map_lock_opened)) }
    }

    override fun onShowIconNinebot(isConectToScooter: Boolean) {
        (0 until SLOTS).forEach { if (slotVehicle[it] != null) panelLine(it, "ble", if (isConectToScooter) getString(R.string.map_bluetooth_connected) else "") }
    }

    override fun writeBluetoothTokenHash(bluetoothTokenHash: Int) {
        // The value is stored in the private preferences file "ble" under token_hash; apply writes
        // it asynchronously.
        getSharedPreferences("ble", Context.MODE_PRIVATE).edit().putInt("token_hash", bluetoothTokenHash).apply()
    }

    override fun showInsuranceBtn(activateInsuranceRegistration: Boolean, insuranceInfo: InsuranceInfo?) {
        if (activateInsuranceRegistration) insuranceButton.show() else insuranceButton.gone()
        // The listener is set even when the button is hidden and carries the insuranceInfo passed
        // here.
        insuranceButton.setOnClickListener { startActivity<InsuranceCaseActivity>("extra_insurance_policy" to insuranceInfo) }
    }

    // ---- zones info

    override fun showZoneInfoPreview() {
        // The card is closed before the zone panel shows its loading text, so only one of the two
        // is visible.
        hideSelectedVehiclePanel()
        zoneInfoText.text = getString(R.string.loading_text)
        zoneInfoPanel.show()
    }

    override fun updateZoneInfo(address: String?, findDirections: DirectionsResult?, zone: Zone) {
        zoneInfoText.text = listOfNotNull(zone.zoneInfo.name, address,
                findDirections?.let { getString(R.string.map_walking_route, it.duration, it.distance) }).joinToString("\n")
        // The zone route uses the search polyline, replacing any route drawn from a search.
        findDirections?.let { drawVehicleDirectionsFromSearch(it.points) }
        zoneInfoPanel.show()
    }

    override fun hideZoneInfo() = zoneInfoPanel.gone()

    override fun showZoneWarning(status: MapView.ZoneWarning) {
        zoneWarningText.text = when (status) {
            MapView.ZoneWarning.InPenaltyZone -> getString(R.string.map_in_penalty_zone)
            MapView.ZoneWarning.OutsideOfEndZone -> getString(R.string.finish_rent_zone_condition_outside_of_end_zones)
            MapView.ZoneWarning.NoWarning -> ""
        }
        // NoWarning empties the text and hides the view; any other warning shows it.
        if (status == MapView.ZoneWarning.NoWarning) zoneWarningText.gone() else zoneWarningText.show()
    }

    override fun showCurrentZoneWarningDialog(currentUserZoneStatus: UserZoneStatusWarningModel) {
        val text = when (currentUserZoneStatus.warningStatus) {
            MapView.ZoneWarning.InPenaltyZone -> getString(R.string.map_in_penalty_zone_value, currentUserZoneStatus.penaltyValue)
            MapView.ZoneWarning.OutsideOfEndZone -> getString(R.string.outside_of_end_zone_hint)
            // return leaves the method without a dialog when there is no warning.
            MapView.ZoneWarning.NoWarning -> return
        }
        alert(text, null, CurrentZoneWarningAlert).show()
    }

    // ---- drawer

    override fun showProfile(phoneNumber: String, distanceKm: Double?, calories: Double?, tripCount: Int?, relativePhotoUrl: String?) {
        profilePhoneText.text = phoneNumber
        // A missing trip count, distance or calorie figure is shown as 0.
        profileStatsText.text = getString(R.string.map_profile_stats, tripCount ?: 0, distanceKm ?: 0.0, (calories ?: 0.0).toInt())
    }

    override fun setRegistrationState(state: MapView.FullRegistrationState) {
        registrationStateText.text = when (state) {
            MapView.FullRegistrationState.RegistrationFinished -> ""
            MapView.FullRegistrationState.WaitingForRegistration -> getString(R.string.map_registration_waiting)
            MapView.FullRegistrationState.VerificationInProcess -> getString(R.string.map_registration_in_process)
            MapView.FullRegistrationState.WaitingForDocuments -> getString(R.string.map_registration_documents)
        }
        registrationStateText.setOnClickListener {
            // The state captured here is checked on each click, so a finished registration makes
            // the text inert.
            if (state != MapView.FullRegistrationState.RegistrationFinished) startActivity<FullRegistrationActivity>()
        }
    }

    override fun showBonuses(bonusesValue: String) {
        bonusesText.text = getString(R.string.map_bonuses, bonusesValue)
    }

    override fun savedEmailSuccess() {
        emailForBonusesLayout.gone()
        // The note is appended, so two saves add it twice. The next showBonuses replaces the whole
        // text.
        bonusesText.append("\n" + getString(R.string.map_email_saved))
    }

    override fun showNavigationDrawerMenu(newsFeatureEnabled: Boolean) {
        // Items go in a fixed order. News is first only when enabled, which shifts every other
        // item down one position.
        menuItems = listOfNotNull(
                (getString(R.string.map_menu_news) to { startActivity<NewsActivity>() }).takeIf { newsFeatureEnabled },
                getString(R.string.map_menu_wallet) to { startActivity<MyWalletActivity>() },
                getString(R.string.map_menu_history) to { startActivity<OrderHistoryActivity>() },
                getString(R.string.map_menu_profile) to { startActivityForResult<ProfileInfoActivity>(REQUEST_PROFILE) },
                getString(R.string.map_menu_rent_help) to { startActivity<RentHelpActivity>() },
                getString(R.string.map_menu_support) to { startActivity<UserRequestsActivity>() })
        val icons = listOfNotNull(R.drawable.ic_news_menu_icon.takeIf { newsFeatureEnabled })
        // The first row gets the news icon when news is enabled; every other row gets 0.
        navViewAdapter = NavViewAdapter(menuItems.mapIndexed { i, it -> NavMenuData(icons.getOrElse(i) { 0 }, it.first) }.toMutableList(), this)
        navRecycler.adapter = navViewAdapter
        logoutButton.show()
        // The email field is shown only when config asks for it, and savedEmailSuccess hides it
        // again.
        if (presenter.configRepository.getIsEnterEmailForBonuses()) emailForBonusesLayout.show()
    }

    override fun onItemMenuClick(position: Int, location: IntArray, height: Int) {
        drawerLayout.closeDrawers()
        // The drawer closes before the action runs, and a position outside menuItems is ignored.
        menuItems.getOrNull(position)?.second?.invoke()
    }

    override fun showUnreadNewsIndicator(isNeedShow: Boolean) {
        // The indicator is passed on only when the first title is the news title, which happens
        // only when news is enabled.
        if (menuItems.firstOrNull()?.first == getString(R.string.map_menu_news)) navViewAdapter.enableUnreadNewsIndicator(isNeedShow)
    }

    // ---- dialogs and other screens

    override fun showImportantNews(importantNews: ImportantNews) =
            DialogFragmentImportantNews.newInstance(importantNews).show(supportFragmentManager, "important_news_${importantNews.id}")

    override fun showGiftDialog(bonuses: BonusesResponse) {
        val message = TextView(this).apply {
            text = getString(R.string.map_gift_message, bonuses.getValueFormatted())
            setPadding(48, 48, 48, 24)
        }
        val ok = Button(this).apply { setText(R.string.ok_text) }
        val view = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(message); addView(ok) }
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // The listener is made after create because it is given the dialog object.
        ok.setOnClickListener(GiftDialogDismissListener(dialog))
        dialog.show()
    }

    override fun showReportProblemDialog(vehicleNumber: String) = ReportListener(this).invoke()

    override fun showReportProblemSuggestion(activityData: ActivityData) {
        // Only a positive answer reaches the presenter; the negative button does nothing.
        alert(getString(R.string.map_report_suggestion, activityData.vehicle.vehicleInfo.identifier)) {
            positiveButton(R.string.map_report) { presenter.onReportBikeProblemClick() }
            negativeButton(android.R.string.no) {}
        }.show()
    }

    override fun showRentControlPanel(activity: ActivityData) =
            DialogFragmentRentControl.newInstance(activity).show(supportFragmentManager, "rent_control")

    override fun hideRentControlPanel() {
        (supportFragmentManager.findFragmentByTag("rent_control") as? DialogFragmentRentControl)?.dismiss()
    }

    override fun showLowBatteryDialog(activity: ActivityData) = DialogFragmentLowBattery.newInstance(activity)
            .apply { setInteractionListener { this@MapActivity.presenter.onShowNearestParkingClick(activity) } }.show(supportFragmentManager, "low_battery")

    override fun showBicycleRentFinishHelpDialog(activityData: ActivityData) =
            BicycleFinishRentHintDialog.newInstance(activityData).show(supportFragmentManager, "finish_hint")

    override fun hideFinishRentHintDialog() {
        (supportFragmentManager.findFragmentByTag("finish_hint") as? BicycleFinishRentHintDialog)?.dismiss()
    }

    override fun showRateAppDialog() = RateAppDialog().show(supportFragmentManager, "rate_app")

    /**
     * The rating result is not used here.
     */
    override fun onAppRated(done: Boolean) {}

    override fun showLastVehiclePhotos(paths: List<String>) =
            DialogFragmentLastVehiclePhotos.newInstance(paths.toTypedArray()).show(supportFragmentManager, "last_photos")

    override fun showScooterLockCode(nuimber: String) =
            DialogFragmentScooterLockCode.newInstance(nuimber).show(supportFragmentManager, "lock_code")

    override fun showScooterLockElectro() =
            DgFragmentScooterElectroStartRentInstruction().show(supportFragmentManager, "scooter_electro_instruction")

    override fun showScooterInstruction() =
            DgFragmentScooterCodeStartRentInstruction().show(supportFragmentManager, "scooter_code_instruction")

    /** Shown once the lock has opened; after it the ride starts with the inspection of the vehicle. */
    override fun showScooterRentHelpInstruction(activityData: ActivityData) = startActivityForResult<ScooterRentHelpInstructionActivity>(REQUEST_RENT_HELP,
            ScooterRentHelpInstructionActivity.LOCK_TYPE to activityData.lockType, ScooterRentHelpInstructionActivity.EXTRA_LOCK_CODE to activityData.lockCode)

    override fun showDepositUpgradeDialog(depositId: String) =
            DepositUpgradeDialog.newInstance(depositId).show(supportFragmentManager, "deposit_upgrade")

    override fun showAttentionDialog(rulesViolationStatus: PaymentRepository.SolvencyStatus) =
            AttentionDialog.newInstance(rulesViolationStatus).show(supportFragmentManager, "attention")

    /**
     * With an action, OK runs it and Cancel does nothing. Without one, there is a single OK that
     * just closes the dialog.
     */
    private fun message(text: String, action: (() -> Unit)? = null) {
        alert(text) {
            positiveButton(android.R.string.ok) { action?.invoke() }
            if (action != null) negativeButton(android.R.string.cancel) {}
        }.show()
    }

    override fun showDebtDialog() = message(getString(R.string.debt_dialog_message)) { showPackageScreen() }

    /**
     * A debt found later shows the same dialog, which offers the wallet screen.
     */
    override fun showDebtFoundDialog() = showDebtDialog()

    override fun showDepositNotEnoughDialog() = AttentionDialog().showDialog(supportFragmentManager)

    override fun showNeedFullRegistrationAlert() = message(getString(R.string.map_need_full_registration)) {
        startActivity<FullRegistrationActivity>()
    }

    override fun showVerificationFailedDialog() = message(getString(R.string.map_verification_failed))

    override fun showMultiRentProblemDialog(hasMaxRents: MapView.MultiRentStatus) {
        // Ok shows nothing and MaxRents shows a plain message. Any other status shows the payment
        // message with the wallet screen as its action.
        when (hasMaxRents) {
            MapView.MultiRentStatus.Ok -> Unit
            MapView.MultiRentStatus.MaxRents -> message(getString(R.string.map_max_rents))
            else -> message(getString(R.string.map_multi_rent_need_payment)) { showPackageScreen() }
        }
    }

    override fun showPackageScreen() = startActivity<MyWalletActivity>(KEY_EMPTY_BALANCE to 0)

    override fun showEnterPhoneScreen() = startActivity<EnterPhoneActivity>()

    override fun showOpenWithQRCodeScreen(latitude: Double, longitude: Double, selectedVehicle: Vehicle?) =
            startActivity<OpenByQrCodeActivity>("from_activity" to "MapActivity", "latitude" to latitude, "longitude" to longitude,
                    "vehicle_number" to selectedVehicle?.vehicleInfo?.identifier)

    override fun showOrderSummary() = startActivity<OrderSummaryActivity>()

    override fun showVehicleDamagesScreen(activityData: ActivityData) =
            startActivity<BikeDamagesActivity>(EXTRA_TRANSPORT_NUMBER to activityData.vehicle.vehicleInfo.identifier)

    /**
     * These forward the app's background and foreground events to the presenter; onPause and
     * onResume also call the same presenter methods.
     */
    override fun onMoveToBackground() = presenter.onMoveToBackground()

    override fun onMoveToForeground() = presenter.onMoveToForeground()
}
