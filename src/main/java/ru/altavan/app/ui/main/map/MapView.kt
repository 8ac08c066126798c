/*
 * Declares every command the map presenter sends to its screen through Moxy's view state. Each
 * method carries OneExecutionStateStrategy, so a command reaches the attached view once and is not
 * replayed when a view re-attaches; a recreated screen shows only what later commands rebuild.
 * Many methods take a slot index from 0 to 4, the same index the presenter uses for its activity
 * arrays. A few receive -1 when an update names a vehicle that holds no slot. The nested enums
 * carry registration, multi-rent and zone states.
 */
package ru.altavan.app.ui.main.map

import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.BonusesResponse
import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.SocketVehicleLocationResponse
import ru.altavan.app.data.api.model.UserZoneStatusWarningModel
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneUsesEntriesResponse
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.ui.base.BaseView
import ru.altavan.app.ui.main.insurance.InsuranceInfo

interface MapView : BaseView {

    /**
     * Sent for a WAITING ride still awaiting confirmation, and when the user taps the control
     * panel of a waiting ride or of a scooter ride.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showRentControlPanel(activity: ActivityData)

    /**
     * hasMaxRents is true when the number of filled non-booking slots equals the profile's rent
     * limit.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showMainInterface(hasMaxRents: Boolean)

    /**
     * True whenever at least one vehicle type is filtered.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setupVehicleTypeFilterButton(isFilterEnabled: Boolean)

    /**
     * Sent after each successful vehicle load, right after removeVehicleMarkers; rentedVehicles
     * holds the vehicles of the filled slots.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showVehiclesOnMap(
        vehicles: List<Vehicle>,
        rentedVehicles: Array<Vehicle>,
        isParkingFilterEnabled: Boolean,
        vehicleMarkersState: MapScaleSettings.VehicleMarkerState
    )

    /**
     * endZone is the last loaded end zone that has an end rule and contains the new location, or
     * null.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateRentedVehicle(vehicleLocationResponse: SocketVehicleLocationResponse, endZone: Zone?)

    /**
     * Requested when the first view attaches and again after the user grants location permission.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun getMyCoordinate()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showAuthInterface()

    /**
     * requestCode is the value the presenter got back after checkLocationPermission, passed on
     * unchanged.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun requestLocationPermission(requestCode: Int)

    /**
     * The view answers through the presenter's onLocationPermissionResult with the same code.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun checkLocationPermission(requestCode: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun requestLocationUpdates()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showImportantNews(importantNews: ImportantNews)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showGiftDialog(bonuses: BonusesResponse)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showBonuses(bonusesValue: String)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showUnreadNewsIndicator(isNeedShow: Boolean)

    /**
     * vehicleNumber arrives with any "S." removed.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showReportProblemDialog(vehicleNumber: String)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showCurrentLocationOnMap()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun centerVehicleLocation(latitude: Double, longitude: Double)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showScooterRentHelpInstruction(activityData: ActivityData)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showScooterInstruction()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showReportProblemSuggestion(activityData: ActivityData)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun drawFogWar()

    /**
     * The presenter sends only false, when a ride starts or ends.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun enableParkingFilter(enabled: Boolean)

    /**
     * The statistics fields are null when the profile has no statistics.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showProfile(phoneNumber: String, distanceKm: Double?, calories: Double?, tripCount: Int?, relativePhotoUrl: String?)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showUseZoneMarker(needShowUseZoneMarkers: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun drawUseZone(useZones: ZoneUsesEntriesResponse)

    /**
     * Sent when forced, when polygons should show at the new zoom, or when that answer changes
     * between zooms.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showEndZones(needShowEndZonePolygons: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showEndZoneMarkers(needShowEndZoneMarkers: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun drawEndZone(endZones: List<Zone>, vehicleTypes: List<VehicleModel>)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun drawHoles(holes: List<Zone>)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showLowBatteryDialog(activity: ActivityData)

    /**
     * Returns the camera to the stored target; the zoom arrives unrounded.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun locationReturn(latitude: Double, longitude: Double, mapScreenCameraPosition: Float)

    /**
     * The presenter passes 18 for the location button, and the rounded last zoom after a pause.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun moveZoomCamera(latitude: Double, longitude: Double, preferredCameraPosition: Int)

    /**
     * Sent for the first location fix only, at zoom 18.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setCamera(latitude: Double, longitude: Double, zoomLevel: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDebtDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPackageScreen()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDepositUpgradeDialog(depositId: String)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showEnterPhoneScreen()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun refreshFinish()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideInspectionScreen()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideRentControlPanel()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideFinishRentHintDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showBicycleRentFinishHelpDialog(activityData: ActivityData)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showRateAppDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showOrderSummary()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun onMoveToBackground()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun onMoveToForeground()

    /**
     * Sent every second of the inspection countdown, with seccondsLeft falling by one each time;
     * the timeout is passed unchanged.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showInspectionModeScreen(
        inspectionModeTimeoutSeconds: Long,
        seccondsLeft: Long,
        activityData: ActivityData
    )

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showVehicleDamagesScreen(activityData: ActivityData)

    /**
     * distanceKm is the server distance divided by 1000 in the presenter, so 2500 arrives as 2.5.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateRideStatistics(distanceKm: Double, calories: Double, vehicle: Vehicle, selectedVehicle: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDistanceToBookedVehicle(selectedVehicle: Int, distance: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNeedFullRegistrationAlert()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun writeBluetoothTokenHash(bluetoothTokenHash: Int)

    /**
     * positionActivitySelected can be -1, with a null vehicle, for charge events about vehicles
     * that hold no slot.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateChargeInfo(positionActivitySelected: Int, vehicleLocations: Vehicle?, charge: ChargeResponse, isNeedShowPowerReserveInKm: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setupControlPanel(activityData: Vehicle, selectedVehicle: Int, maxBatteryPercentage: Int)

    /**
     * activeRents counts the slots whose activity is not NA.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setupScanButton(activeRents: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showMultiRentProblemDialog(hasMaxRents: MapView.MultiRentStatus)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideOpeningClosingLockInterface()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showOpeningClosingLockInterface(activityData: ActivityData)

    /**
     * A vehicle that holds no slot arrives as NA with index -1.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showChosenVehicleInterface(status: ActivityStatus, selectedVehicle: Int)

    /**
     * selectedVehicleType is FreeFloat for models without a type.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showBookingConfirmation(
        selectedVehicleType: VehicleModel.Type,
        bookingsLeft: Int,
        allowableBookingCountPerDay: Int
    )

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDepositNotEnoughDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showBookingCancelConfirmation(bookingsLeft: Int, activitySelected: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showZoneInfoPreview()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showOrderedVehicleInterface(selectedVehicle: Int, status: ActivityStatus)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateWithParkingFilter(currentActivities: List<ActivityData>)

    /**
     * alarm defaults to null; startOpenedLockTimer passes showAlert as false.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showRideInterface(
        selectedVehicle: Int,
        status: ActivityStatus,
        hasMaxRents: Boolean,
        showAlert: Boolean,
        alarm: List<String>? = null
    )

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNavigationDrawerMenu(newsFeatureEnabled: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun savedEmailSuccess()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showZoneWarning(status: MapView.ZoneWarning)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDebtFoundDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showLastVehiclePhotos(paths: List<String>)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showScooterLockElectro()

    /**
     * Receives a fixed default when the inspection accept click had no code.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showScooterLockCode(nuimber: String)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun highlightVehicle(vehicleLocations: Vehicle)

    /**
     * state is the marker state for the current zoom, so the marker can be redrawn for it.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun removeVehicleHighlight(state: MapScaleSettings.VehicleMarkerState, vehicleLocations: Vehicle)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setRegistrationState(state: MapView.FullRegistrationState)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun changeLowBatteryHolidayTimerToAlarmZone(selectedVehicle: Int)

    /**
     * false arrives with null. true arrives with three lists of equal length, one entry per
     * insured slot.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showInsuranceBtn(activateInsuranceRegistration: Boolean, insuranceInfo: InsuranceInfo?)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun focusArea(coordinates: List<MapCoordinates>)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun drawVehicleDirectionsFromSearch(coordinates: List<MapCoordinates>)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun drawVehicleDirections(coordinates: List<MapCoordinates>)

    /**
     * selectedVehicle is a slot index from 0 to 4.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun clearVehicleDirections(selectedVehicle: Int)

    /**
     * Sent twice per selection: first with the loading text and zeros, then with the real address,
     * minutes and metres, or with the error text and zeros when the request fails.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showVehicleSelectedInfo(
        vehicle: Vehicle, minutesLeft: Int, address: String, metersLeft: Int,
        directionsError: RatesResponse?,
        selectedVehicle: VehicleModel?,
        needShowPowerReserveInKm: Boolean,
        maxBatteryPercentage: Int,
        batteryNearBottomPercentage: Int,
        batteryNearMiddlePercentage: Int,
        fbEventCharge: Boolean
    )

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showVehicleDirectionsInfo(vehicle: Vehicle, minutesLeft: Int, address: String, metersLeft: Int,
                                  selectedVehicle: Int)

    /**
     * timeSeconds counts down from the booking's remaining seconds to 1; the countdown never sends
     * 0.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateBookingTimer(timeSeconds: Int, selectedVehicle: Int)

    /**
     * activitySelected can be -1 for a withdrawal event about a vehicle that holds no slot.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateRidePrice(activitySelected: Int, price: String)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showVerificationFailedDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun removeVehicleMarkers()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun removeEndZones()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateActivityData(activityData: ActivityData, endZone: Zone?)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showOpenedLockInterface(activityData: Vehicle)

    /**
     * Minutes left, counting down once a minute; 0 when the holiday time is already over.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateLowBatteryHolidayTimer(lowBatteryHolidayMinutesLeft: Int, activitySelected: Int)

    /**
     * Seconds since the order start, updated every second.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateRideTime(timeSeconds: Long, selectedVehicle: Int)

    /**
     * selectedVehicle is null when the user scans without selecting a vehicle.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showOpenWithQRCodeScreen(latitude: Double, longitude: Double, selectedVehicle: Vehicle?)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideSelectedVehiclePanel()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateVehicleState(selectedVehicleState: Vehicle, selectedVehicle: Array<Vehicle>, vehicleMarkersState: MapScaleSettings.VehicleMarkerState)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideZoneInfo()

    /**
     * From loadDataZone, address is null or empty and findDirections is null.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun updateZoneInfo(address: String?, findDirections: DirectionsResult?, zone: Zone)

    /**
     * The presenter sends only NoCard and NoCardNoDeposit.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showAttentionDialog(rulesViolationStatus: PaymentRepository.SolvencyStatus)

    /**
     * parkingFilterEnabled defaults to false; the presenter passes true only from the
     * parking-filter branch of onMapZoomed.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showVehicleMarkers(vehicleMarkersState: MapScaleSettings.VehicleMarkerState?, filteredVehicleTypes: Set<VehicleModel.Type>, parkingFilterEnabled: Boolean = false)

    /**
     * selected is a slot index. All five panels are hidden on logout and before every rebuild that
     * wipes the slots.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideVehiclePanel(selected: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun onShowIconNinebot(isConectToScooter: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun clearSearchDirection()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showCurrentZoneWarningDialog(currentUserZoneStatus: UserZoneStatusWarningModel)

    /**
     * The presenter maps Approved and NotApproved to RegistrationFinished, InProcess to
     * VerificationInProcess, DataWaiting to WaitingForDocuments, and anything else to
     * WaitingForRegistration.
     */
    enum class FullRegistrationState{
        RegistrationFinished,
        WaitingForRegistration,
        VerificationInProcess,
        WaitingForDocuments
    }

    /**
     * Argument type of showMultiRentProblemDialog.
     */
    enum class MultiRentStatus {
        Ok,
        NoCards,
        NeedUpgradeTariff,
        NoCardsNoDeposit,
        MaxRents,
    }

    /**
     * Argument type of showZoneWarning.
     */
    enum class ZoneWarning{
        InPenaltyZone,
        OutsideOfEndZone,
        NoWarning,
    }
}
