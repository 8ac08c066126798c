/*
 * Records each call that a presenter makes on the map screen's view interface as a command object,
 * then forwards the call to every attached view. Each interface method follows the same steps. It
 * builds a command that holds its arguments, passes it to viewCommands.beforeApply, returns early
 * when hasNotView reports no attached view, and otherwise calls the same method on each view in
 * views before calling afterApply. Most commands use OneExecutionStateStrategy: the command is
 * queued in beforeApply and removed in afterApply, so a call made while no view is attached waits
 * and runs once on the next attach. The error, loading and button commands at the end use
 * SkipStrategy, which queues nothing. Those calls reach only views that are attached at the moment
 * of the call.
 */
package ru.altavan.app.ui.main.map

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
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
import ru.altavan.app.ui.main.insurance.InsuranceInfo

/**
 * Implements MapView itself, so the presenter can call it in place of a real view. The base class
 * supplies views, viewCommands and hasNotView. When a view attaches, the commands still queued are
 * replayed on it by calling apply on each one, in queue order.
 */
class `MapView$$State`: MvpViewState<MapView>(), MapView {
    /**
     * Takes no arguments. When apply runs during a replay, it makes the same call that a direct
     * delivery would have made.
     */
    inner class OnMoveToBackgroundCommand : ViewCommand<MapView>("onMoveToBackground", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.onMoveToBackground()
        }
    }

    /**
     * With no view attached, the command stays queued and runs once when a view next attaches.
     * With a view attached, it runs at once and is removed, so a view that attaches afterwards
     * never receives it.
     */
    override fun onMoveToBackground() {
        val viewCommand = OnMoveToBackgroundCommand()
        // Must come before the hasNotView check. OneExecutionStateStrategy adds the command to the
        // queue here, and that is what keeps a call made while detached alive until a view
        // attaches.
        viewCommands.beforeApply(viewCommand)

        // Returning here skips afterApply, which leaves the command in the queue instead of
        // removing it.
        if (hasNotView()) return

        // Calls the view method directly instead of going through the command's apply. If two
        // views are attached, each receives the call once, in the iteration order of views.
        for (view in views) {
            view.onMoveToBackground()
        }
        // Removes the command from the queue now that it has been delivered. If a view method in
        // the loop throws, this line is never reached, and the command stays queued for the next
        // attach.
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Queued separately from the background command. The strategy keeps both commands rather than
     * letting one replace the other.
     */
    inner class OnMoveToForegroundCommand : ViewCommand<MapView>("onMoveToForeground", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.onMoveToForeground()
        }
    }

    /**
     * If onMoveToBackground and then this method are both called while detached, the queue holds
     * both commands. The next attached view receives background first and foreground second, which
     * is the order of the calls.
     */
    override fun onMoveToForeground() {
        val viewCommand = OnMoveToForegroundCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.onMoveToForeground()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Keeps requestCode as a field so a replay passes the same Int. For example, a call with 7
     * made while detached reaches the next attached view as checkLocationPermission(7).
     */
    inner class CheckLocationPermissionCommand(val requestCode: Int) : ViewCommand<MapView>("checkLocationPermission", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.checkLocationPermission(requestCode)
        }
    }

    /**
     * Two calls made while detached, say with codes 1 and 2, queue two separate commands, and both
     * are replayed in that order. Nothing merges them, because this strategy keeps every command
     * until it has run.
     */
    override fun checkLocationPermission(requestCode: Int) {
        val viewCommand = CheckLocationPermissionCommand(requestCode)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.checkLocationPermission(requestCode)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The command holds only requestCode. It is forwarded unchanged, and the view decides what the
     * value means.
     */
    inner class RequestLocationPermissionCommand(val requestCode: Int) : ViewCommand<MapView>("requestLocationPermission", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.requestLocationPermission(requestCode)
        }
    }

    /**
     * Queued independently of checkLocationPermission, even when both are called with the same
     * code. A check followed by a request while detached replays as the check, then the request.
     */
    override fun requestLocationPermission(requestCode: Int) {
        val viewCommand = RequestLocationPermissionCommand(requestCode)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.requestLocationPermission(requestCode)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Stores latitude, longitude and zoom exactly as given. No range checks happen here, so a
     * latitude beyond ±90 or a negative zoom reaches the view as it was passed.
     */
    inner class SetCameraCommand(val latitude: Double, val longitude: Double, val zoom: Int) : ViewCommand<MapView>("setCamera", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.setCamera(latitude, longitude, zoom)
        }
    }

    /**
     * Each call made while detached queues its own command. After setCamera(55.0, 37.0, 12) and
     * then setCamera(56.0, 38.0, 14), the attaching view sets the camera twice and ends at the
     * second position.
     */
    override fun setCamera(latitude: Double, longitude: Double, zoom: Int) {
        val viewCommand = SetCameraCommand(latitude, longitude, zoom)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.setCamera(latitude, longitude, zoom)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes the same three values as SetCameraCommand but carries its own tag. The view can treat
     * the two calls differently.
     */
    inner class MoveZoomCameraCommand(val latitude: Double, val longitude: Double, val zoom: Int) : ViewCommand<MapView>("moveZoomCamera", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.moveZoomCamera(latitude, longitude, zoom)
        }
    }

    /**
     * Replay order between moveZoomCamera and setCamera follows the order of the calls. A move
     * followed by a set while detached leaves the view at the position from the set.
     */
    override fun moveZoomCamera(latitude: Double, longitude: Double, zoom: Int) {
        val viewCommand = MoveZoomCameraCommand(latitude, longitude, zoom)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.moveZoomCamera(latitude, longitude, zoom)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments, so a replay cannot bring outdated data with it. It only repeats the
     * request to the view.
     */
    inner class ShowCurrentLocationOnMapCommand : ViewCommand<MapView>("showCurrentLocationOnMap", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showCurrentLocationOnMap()
        }
    }

    /**
     * A call made while detached is acted on only when a view attaches, which may be well after
     * the presenter asked for it.
     */
    override fun showCurrentLocationOnMap() {
        val viewCommand = ShowCurrentLocationOnMapCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showCurrentLocationOnMap()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures the Boolean at the time of the call. A later replay passes the value that was
     * current then, not the presenter's present state.
     */
    inner class ShowMainInterfaceCommand(val show: Boolean) : ViewCommand<MapView>("showMainInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showMainInterface(show)
        }
    }

    /**
     * Calling with true and then false while detached queues two commands. The attaching view
     * receives true, then false, so the false call is the last one it acts on.
     */
    override fun showMainInterface(show: Boolean) {
        val viewCommand = ShowMainInterfaceCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showMainInterface(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments, so every queued instance is identical. Two calls while detached still
     * replay twice.
     */
    inner class ShowAuthInterfaceCommand : ViewCommand<MapView>("showAuthInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showAuthInterface()
        }
    }

    /**
     * Follows the same queue rule as showMainInterface. If both are called while detached, the
     * view receives them in the order the presenter made them.
     */
    override fun showAuthInterface() {
        val viewCommand = ShowAuthInterfaceCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showAuthInterface()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures status and vehicleIndex together, so a replay pairs the same status with the same
     * index.
     */
    inner class ShowChosenVehicleInterfaceCommand(val status: ActivityStatus, val vehicleIndex: Int) : ViewCommand<MapView>("showChosenVehicleInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showChosenVehicleInterface(status, vehicleIndex)
        }
    }

    /**
     * vehicleIndex is forwarded as an Int without any bounds check. An index that was valid at
     * call time is replayed unchanged, even if the data it points into has changed before a view
     * attaches.
     */
    override fun showChosenVehicleInterface(status: ActivityStatus, vehicleIndex: Int) {
        val viewCommand = ShowChosenVehicleInterfaceCommand(status, vehicleIndex)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showChosenVehicleInterface(status, vehicleIndex)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The minutes and seconds are fixed when the call is made. Replayed after a delay, values of
     * 14 and 30 still arrive as 14 and 30, however long the view was detached.
     */
    inner class ShowBookingConfirmationCommand(val type: VehicleModel.Type, val minutes: Int, val seconds: Int) : ViewCommand<MapView>("showBookingConfirmation", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showBookingConfirmation(type, minutes, seconds)
        }
    }

    /**
     * The argument order is type, minutes, seconds. The two Ints sit next to each other, so
     * passing them in swapped order would still compile and would show the wrong time.
     */
    override fun showBookingConfirmation(type: VehicleModel.Type, minutes: Int, seconds: Int) {
        val viewCommand = ShowBookingConfirmationCommand(type, minutes, seconds)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showBookingConfirmation(type, minutes, seconds)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the same minutes and seconds pair as the booking confirmation command, but without a
     * type.
     */
    inner class ShowBookingCancelConfirmationCommand(val minutes: Int, val seconds: Int) : ViewCommand<MapView>("showBookingCancelConfirmation", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showBookingCancelConfirmation(minutes, seconds)
        }
    }

    /**
     * Queued separately from showBookingConfirmation. If both happen while detached, the
     * confirmation replays before the cancel confirmation only when it was called first.
     */
    override fun showBookingCancelConfirmation(minutes: Int, seconds: Int) {
        val viewCommand = ShowBookingCancelConfirmationCommand(minutes, seconds)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showBookingCancelConfirmation(minutes, seconds)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Keeps a reference to the Vehicle object, not a copy. A queued replay therefore sees any
     * changes made to that same object after the call.
     */
    inner class HighlightVehicleCommand(val vehicle: Vehicle) : ViewCommand<MapView>("highlightVehicle", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.highlightVehicle(vehicle)
        }
    }

    /**
     * Highlighting two vehicles in a row while detached queues two commands. The view receives
     * both highlights in order, and this class never clears the first one.
     */
    override fun highlightVehicle(vehicle: Vehicle) {
        val viewCommand = HighlightVehicleCommand(vehicle)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.highlightVehicle(vehicle)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The fields are the marker state first and the vehicle second, matching the order in the
     * interface method.
     */
    inner class RemoveVehicleHighlightCommand(val state: MapScaleSettings.VehicleMarkerState, val vehicle: Vehicle) : ViewCommand<MapView>("removeVehicleHighlight", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.removeVehicleHighlight(state, vehicle)
        }
    }

    /**
     * Queued like highlightVehicle. A highlight followed by removeVehicleHighlight on the same
     * vehicle while detached replays as a highlight and then a removal.
     */
    override fun removeVehicleHighlight(state: MapScaleSettings.VehicleMarkerState, vehicle: Vehicle) {
        val viewCommand = RemoveVehicleHighlightCommand(state, vehicle)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.removeVehicleHighlight(state, vehicle)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Keeps the list reference as given. If the caller passes a mutable list and changes it before
     * a detached replay, the view draws the changed contents.
     */
    inner class DrawVehicleDirectionsCommand(val coordinates: List<MapCoordinates>) : ViewCommand<MapView>("drawVehicleDirections", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.drawVehicleDirections(coordinates)
        }
    }

    /**
     * An empty list is forwarded as empty. No check here stops the view from receiving a route
     * with zero or one point.
     */
    override fun drawVehicleDirections(coordinates: List<MapCoordinates>) {
        val viewCommand = DrawVehicleDirectionsCommand(coordinates)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.drawVehicleDirections(coordinates)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * A separate command with its own tag, even though its argument type matches
     * drawVehicleDirections. Its calls queue and replay on their own.
     */
    inner class DrawVehicleDirectionsFromSearchCommand(val coordinates: List<MapCoordinates>) : ViewCommand<MapView>("drawVehicleDirectionsFromSearch", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.drawVehicleDirectionsFromSearch(coordinates)
        }
    }

    /**
     * If this and drawVehicleDirections are both called while detached, they replay in the order
     * of the calls, each with the list reference it was given.
     */
    override fun drawVehicleDirectionsFromSearch(coordinates: List<MapCoordinates>) {
        val viewCommand = DrawVehicleDirectionsFromSearchCommand(coordinates)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.drawVehicleDirectionsFromSearch(coordinates)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Stores five values in the order vehicle, distance, address, minutes, cost. Three of them are
     * Ints, so the order must match exactly.
     */
    inner class ShowVehicleDirectionsInfoCommand(val vehicle: Vehicle, val distance: Int, val address: String, val minutes: Int, val cost: Int) : ViewCommand<MapView>("showVehicleDirectionsInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showVehicleDirectionsInfo(vehicle, distance, address, minutes, cost)
        }
    }

    /**
     * Any units or rounding of distance, minutes and cost are decided by the caller and the view.
     * This method forwards the values as they are.
     */
    override fun showVehicleDirectionsInfo(vehicle: Vehicle, distance: Int, address: String, minutes: Int, cost: Int) {
        val viewCommand = ShowVehicleDirectionsInfoCommand(vehicle, distance, address, minutes, cost)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showVehicleDirectionsInfo(vehicle, distance, address, minutes, cost)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds eleven arguments in the same order as the interface method, and rates and model may be
     * null. Adding a parameter to showVehicleSelectedInfo means changing this constructor, this
     * apply call and the override below.
     */
    inner class ShowVehicleSelectedInfoCommand(val vehicle: Vehicle, val batteryLevel: Int, val address: String, val distancePrice: Int, val rates: RatesResponse?, val model: VehicleModel?,
                                               val showButtons: Boolean, val vipPrice: Int, val queuePrice: Int, val availableFor: Int, val zoneSelected: Boolean) : ViewCommand<MapView>("showVehicleSelectedInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showVehicleSelectedInfo(vehicle, batteryLevel, address, distancePrice, rates, model,
                    showButtons, vipPrice, queuePrice, availableFor, zoneSelected)
        }
    }

    /**
     * Five of the parameters are Int: batteryLevel, distancePrice, vipPrice, queuePrice and
     * availableFor. Swapping two of them at any of the three call sites would still compile but
     * would deliver the wrong values.
     */
    override fun showVehicleSelectedInfo(vehicle: Vehicle, batteryLevel: Int, address: String, distancePrice: Int, rates: RatesResponse?, model: VehicleModel?, showButtons: Boolean, vipPrice: Int,
                                         queuePrice: Int, availableFor: Int, zoneSelected: Boolean) {
        // The constructor call must list the arguments in the same order as the method parameters.
        // A null rates or model is stored and later replayed as null.
        val viewCommand = ShowVehicleSelectedInfoCommand(vehicle, batteryLevel, address, distancePrice, rates, model, showButtons, vipPrice, queuePrice, availableFor, zoneSelected)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showVehicleSelectedInfo(vehicle, batteryLevel, address, distancePrice, rates, model, showButtons, vipPrice,
                queuePrice, availableFor, zoneSelected)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the list of points to frame. The reference is kept as given, with no copy made.
     */
    inner class FocusAreaCommand(val coordinates: List<MapCoordinates>) : ViewCommand<MapView>("focusArea", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.focusArea(coordinates)
        }
    }

    /**
     * With no view attached, the request waits in the queue. The view frames the area only when it
     * attaches, using the list as it is at that moment.
     */
    override fun focusArea(coordinates: List<MapCoordinates>) {
        val viewCommand = FocusAreaCommand(coordinates)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.focusArea(coordinates)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries only an Int id. The command does not check whether anything was ever drawn under
     * that id.
     */
    inner class ClearVehicleDirectionsCommand(val id: Int) : ViewCommand<MapView>("clearVehicleDirections", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.clearVehicleDirections(id)
        }
    }

    /**
     * Queued the same way as the draw commands. A draw followed by clearVehicleDirections while
     * detached replays in that order: the draw, then the clear.
     */
    override fun clearVehicleDirections(id: Int) {
        val viewCommand = ClearVehicleDirectionsCommand(id)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.clearVehicleDirections(id)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. Each call queues one more identical command.
     */
    inner class ClearSearchDirectionCommand : ViewCommand<MapView>("clearSearchDirection", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.clearSearchDirection()
        }
    }

    /**
     * If drawVehicleDirectionsFromSearch and this method are both called while detached, the view
     * receives the draw and the clear in the order of the calls.
     */
    override fun clearSearchDirection() {
        val viewCommand = ClearSearchDirectionCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.clearSearchDirection()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Here position comes before status, while showChosenVehicleInterface takes status first.
     * Callers must keep the two orders straight.
     */
    inner class ShowOrderedVehicleInterfaceCommand(val position: Int, val status: ActivityStatus) : ViewCommand<MapView>("showOrderedVehicleInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showOrderedVehicleInterface(position, status)
        }
    }

    /**
     * The position Int is forwarded without bounds checks and is replayed as it was at call time.
     */
    override fun showOrderedVehicleInterface(position: Int, status: ActivityStatus) {
        val viewCommand = ShowOrderedVehicleInterfaceCommand(position, status)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showOrderedVehicleInterface(position, status)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * necessaryReplaces is nullable and is stored as given. Null and an empty list both reach the
     * view unchanged, so the view is left to tell them apart.
     */
    inner class ShowRideInterfaceCommand(val vehicleId: Int, val status: ActivityStatus, val isAlarmOn: Boolean, val isOpen: Boolean, val necessaryReplaces: List<String>?) : ViewCommand<MapView>("showRideInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showRideInterface(vehicleId, status, isAlarmOn, isOpen, necessaryReplaces)
        }
    }

    /**
     * The two Booleans, isAlarmOn and isOpen, sit next to each other in the parameter list.
     * Passing them in swapped order compiles and gives the view the wrong flags.
     */
    override fun showRideInterface(vehicleId: Int, status: ActivityStatus, isAlarmOn: Boolean, isOpen: Boolean, necessaryReplaces: List<String>?) {
        val viewCommand = ShowRideInterfaceCommand(vehicleId, status, isAlarmOn, isOpen, necessaryReplaces)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showRideInterface(vehicleId, status, isAlarmOn, isOpen, necessaryReplaces)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a position, a vehicle and a speed taken at a single moment. A replay delivers that old
     * moment, not the current one.
     */
    inner class UpdateRideStatisticsCommand(val latitude: Double, val longitude: Double, val vehicle: Vehicle, val speed: Int) : ViewCommand<MapView>("updateRideStatistics", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateRideStatistics(latitude, longitude, vehicle, speed)
        }
    }

    /**
     * Every call made while detached adds one more command. For example, ten updates during a
     * background period replay as ten calls on attach, oldest first, so the view ends on the
     * latest values.
     */
    override fun updateRideStatistics(latitude: Double, longitude: Double, vehicle: Vehicle, speed: Int) {
        val viewCommand = UpdateRideStatisticsCommand(latitude, longitude, vehicle, speed)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateRideStatistics(latitude, longitude, vehicle, speed)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * milliseconds is a Long, so durations beyond Int.MAX_VALUE ms, about 24.8 days, pass without
     * overflow. kilometers is an Int.
     */
    inner class UpdateRideTimeCommand(val milliseconds: Long, val kilometers: Int) : ViewCommand<MapView>("updateRideTime", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateRideTime(milliseconds, kilometers)
        }
    }

    /**
     * Repeated calls made while detached build up in the queue and replay in order, so the last
     * call sets the time the view finally shows.
     */
    override fun updateRideTime(milliseconds: Long, kilometers: Int) {
        val viewCommand = UpdateRideTimeCommand(milliseconds, kilometers)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateRideTime(milliseconds, kilometers)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. The command only asks the view to begin location updates.
     */
    inner class RequestLocationUpdatesCommand : ViewCommand<MapView>("requestLocationUpdates", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.requestLocationUpdates()
        }
    }

    /**
     * If this is called while detached, the view starts updates only when it attaches. Two calls
     * made before then replay as two separate requests.
     */
    override fun requestLocationUpdates() {
        val viewCommand = RequestLocationUpdatesCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.requestLocationUpdates()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The Array is kept by reference. Arrays are mutable in Kotlin, so element changes made after
     * the call show up in a replay, and the same holds for a mutable list passed as vehicles.
     */
    inner class ShowVehiclesOnMapCommand(val vehicles: List<Vehicle>, val availableVehicles: Array<Vehicle>, val watchApp: Boolean, val state: MapScaleSettings.VehicleMarkerState) : ViewCommand<MapView>("showVehiclesOnMap", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showVehiclesOnMap(vehicles, availableVehicles, watchApp, state)
        }
    }

    /**
     * Both the vehicles list and the availableVehicles array are passed together with watchApp and
     * the marker state. The view receives all four as a single call, either now or on the next
     * attach.
     */
    override fun showVehiclesOnMap(vehicles: List<Vehicle>, availableVehicles: Array<Vehicle>, watchApp: Boolean, state: MapScaleSettings.VehicleMarkerState) {
        val viewCommand = ShowVehiclesOnMapCommand(vehicles, availableVehicles, watchApp, state)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showVehiclesOnMap(vehicles, availableVehicles, watchApp, state)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments, so the command cannot target particular markers.
     */
    inner class RemoveVehicleMarkersCommand : ViewCommand<MapView>("removeVehicleMarkers", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.removeVehicleMarkers()
        }
    }

    /**
     * If showVehiclesOnMap and then this method are called while detached, both replay in order,
     * and the markers are drawn and then removed.
     */
    override fun removeVehicleMarkers() {
        val viewCommand = RemoveVehicleMarkersCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.removeVehicleMarkers()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. Each call queues another command.
     */
    inner class DrawFogWarCommand : ViewCommand<MapView>("drawFogWar", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.drawFogWar()
        }
    }

    /**
     * Delivered to every attached view now, or to the next view that attaches if none is attached.
     */
    override fun drawFogWar() {
        val viewCommand = DrawFogWarCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.drawFogWar()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The second parameter is a List of VehicleModel named coordinates. It is forwarded under that
     * name in the same position.
     */
    inner class DrawEndZoneCommand(val endZones: List<Zone>, val coordinates: List<VehicleModel>) : ViewCommand<MapView>("drawEndZone", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.drawEndZone(endZones, coordinates)
        }
    }

    /**
     * Both lists are kept by reference and replayed as given. An empty endZones list reaches the
     * view unchanged.
     */
    override fun drawEndZone(endZones: List<Zone>, coordinates: List<VehicleModel>) {
        val viewCommand = DrawEndZoneCommand(endZones, coordinates)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.drawEndZone(endZones, coordinates)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Wraps a single response object. The view reads whatever the object holds at delivery time.
     */
    inner class DrawUseZoneCommand(val uses: ZoneUsesEntriesResponse) : ViewCommand<MapView>("drawUseZone", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.drawUseZone(uses)
        }
    }

    /**
     * If this is queued while detached, the zone is drawn on attach from the same response object,
     * with no fresh copy made.
     */
    override fun drawUseZone(uses: ZoneUsesEntriesResponse) {
        val viewCommand = DrawUseZoneCommand(uses)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.drawUseZone(uses)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the list of Zone values for drawHoles. The reference is kept as given.
     */
    inner class DrawHolesCommand(val holes: List<Zone>) : ViewCommand<MapView>("drawHoles", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.drawHoles(holes)
        }
    }

    /**
     * Queued independently of drawEndZone. Their relative replay order is simply the order of the
     * calls.
     */
    override fun drawHoles(holes: List<Zone>) {
        val viewCommand = DrawHolesCommand(holes)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.drawHoles(holes)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. The command clears whatever the view holds as end zones.
     */
    inner class RemoveEndZonesCommand : ViewCommand<MapView>("removeEndZones", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.removeEndZones()
        }
    }

    /**
     * A drawEndZone followed by this method while detached replays as draw then remove.
     */
    override fun removeEndZones() {
        val viewCommand = RemoveEndZonesCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.removeEndZones()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a single reading of the timer as two Ints.
     */
    inner class UpdateBookingTimerCommand(val minutes: Int, val seconds: Int) : ViewCommand<MapView>("updateBookingTimer", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateBookingTimer(minutes, seconds)
        }
    }

    /**
     * If a caller calls this once a second while detached, the queue gains one command per tick. A
     * 60-second gap replays as 60 calls on attach, ending at the latest reading.
     */
    override fun updateBookingTimer(minutes: Int, seconds: Int) {
        val viewCommand = UpdateBookingTimerCommand(minutes, seconds)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateBookingTimer(minutes, seconds)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData object by reference.
     */
    inner class ShowOpeningClosingLockInterfaceCommand(val activityData: ActivityData): ViewCommand<MapView>("showOpeningClosingLockInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showOpeningClosingLockInterface(activityData)
        }
    }

    /**
     * The matching hideOpeningClosingLockInterface is a separate queued command. If both occur
     * while detached, they replay in the order of the calls.
     */
    override fun showOpeningClosingLockInterface(activityData: ActivityData) {
        val viewCommand = ShowOpeningClosingLockInterfaceCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showOpeningClosingLockInterface(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds only the vehicle that the view should present as opened.
     */
    inner class ShowOpenedLockInterfaceCommand(val vehicle: Vehicle) : ViewCommand<MapView>("showOpenedLockInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showOpenedLockInterface(vehicle)
        }
    }

    /**
     * With no view attached, this waits in the queue like the other screen changes and runs once
     * when a view attaches.
     */
    override fun showOpenedLockInterface(vehicle: Vehicle) {
        val viewCommand = ShowOpenedLockInterfaceCommand(vehicle)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showOpenedLockInterface(vehicle)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowEnterPhoneScreenCommand : ViewCommand<MapView>("showEnterPhoneScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showEnterPhoneScreen()
        }
    }

    /**
     * Each call made while detached queues another identical command. For example, two calls open
     * the phone screen request twice on attach.
     */
    override fun showEnterPhoneScreen() {
        val viewCommand = ShowEnterPhoneScreenCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showEnterPhoneScreen()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * vehicle is nullable, and a null value is stored and replayed as null alongside the
     * coordinates.
     */
    inner class ShowOpenWithQRCodeScreenCommand(val latitude: Double, val longitude: Double, val vehicle: Vehicle?) : ViewCommand<MapView>("showOpenWithQRCodeScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showOpenWithQRCodeScreen(latitude, longitude, vehicle)
        }
    }

    /**
     * The latitude and longitude are fixed at call time. A replay passes the old position, not the
     * device's current one.
     */
    override fun showOpenWithQRCodeScreen(latitude: Double, longitude: Double, vehicle: Vehicle?) {
        val viewCommand = ShowOpenWithQRCodeScreenCommand(latitude, longitude, vehicle)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showOpenWithQRCodeScreen(latitude, longitude, vehicle)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Stores only a latitude and longitude pair, with no zoom value.
     */
    inner class CenterVehicleLocationCommand(val latitude: Double, val longitude: Double) : ViewCommand<MapView>("centerVehicleLocation", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.centerVehicleLocation(latitude, longitude)
        }
    }

    /**
     * Each call made while detached queues its own command. Several calls replay in order, and the
     * last one decides where the view centres.
     */
    override fun centerVehicleLocation(latitude: Double, longitude: Double) {
        val viewCommand = CenterVehicleLocationCommand(latitude, longitude)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.centerVehicleLocation(latitude, longitude)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * bearing is a Float, while the coordinates are Doubles. The values are forwarded unconverted.
     */
    inner class LocationReturnCommand(val latitude: Double, val longitude: Double, val bearing: Float) : ViewCommand<MapView>("locationReturn", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.locationReturn(latitude, longitude, bearing)
        }
    }

    /**
     * Location updates sent while detached pile up in the queue. For example, five updates replay
     * as five calls, ending at the newest position and bearing.
     */
    override fun locationReturn(latitude: Double, longitude: Double, bearing: Float) {
        val viewCommand = LocationReturnCommand(latitude, longitude, bearing)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.locationReturn(latitude, longitude, bearing)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Only name is non-null. balance, discount, birthday and email may each be null and are
     * replayed exactly as given.
     */
    inner class ShowProfileCommand(val name: String, val balance: Double?, val discount: Double?, val birthday: Int?, val email: String?) : ViewCommand<MapView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showProfile(name, balance, discount, birthday, email)
        }
    }

    /**
     * birthday is an Int? and is forwarded as a raw number. Any date interpretation happens in the
     * view.
     */
    override fun showProfile(name: String, balance: Double?, discount: Double?, birthday: Int?, email: String?) {
        val viewCommand = ShowProfileCommand(name, balance, discount, birthday, email)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showProfile(name, balance, discount, birthday, email)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries bonuses as a String, already formatted by the caller.
     */
    inner class ShowBonusesCommand(val bonuses: String) : ViewCommand<MapView>("showBonuses", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showBonuses(bonuses)
        }
    }

    /**
     * With no view attached, the value waits in the queue and is shown once on attach.
     */
    override fun showBonuses(bonuses: String) {
        val viewCommand = ShowBonusesCommand(bonuses)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showBonuses(bonuses)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. It signals success only.
     */
    inner class SavedEmailSuccessCommand : ViewCommand<MapView>("savedEmailSuccess", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.savedEmailSuccess()
        }
    }

    /**
     * If the save completes while detached, the view hears of it on its next attach, once.
     */
    override fun savedEmailSuccess() {
        val viewCommand = SavedEmailSuccessCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.savedEmailSuccess()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the vehicle together with a position and a price, all taken at call time.
     */
    inner class SetupControlPanelCommand(val vehicle: Vehicle, val position: Int, val price: Int) : ViewCommand<MapView>("setupControlPanel", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.setupControlPanel(vehicle, position, price)
        }
    }

    /**
     * position and price are both Int, so their order in the call matters and the compiler will
     * not catch a swap.
     */
    override fun setupControlPanel(vehicle: Vehicle, position: Int, price: Int) {
        val viewCommand = SetupControlPanelCommand(vehicle, position, price)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.setupControlPanel(vehicle, position, price)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The empty parentheses make no difference: the class behaves the same as the other command
     * classes that take no arguments.
     */
    inner class ShowOrderSummaryCommand() : ViewCommand<MapView>("showOrderSummary", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showOrderSummary()
        }
    }

    /**
     * Queued under OneExecutionStateStrategy like the other screen commands.
     */
    override fun showOrderSummary() {
        val viewCommand = ShowOrderSummaryCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showOrderSummary()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a Boolean, so a replay opens or closes the drawer according to the value given at
     * call time.
     */
    inner class ShowNavigationDrawerMenuCommand(val show: Boolean) : ViewCommand<MapView>("showNavigationDrawerMenu", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showNavigationDrawerMenu(show)
        }
    }

    /**
     * Calls with true and then false while detached replay in that order, and the false call is
     * the last one the view acts on.
     */
    override fun showNavigationDrawerMenu(show: Boolean) {
        val viewCommand = ShowNavigationDrawerMenuCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showNavigationDrawerMenu(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class RefreshFinishCommand : ViewCommand<MapView>("refreshFinish", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.refreshFinish()
        }
    }

    /**
     * If a refresh ends while detached, the view is told on attach, so an indicator left over from
     * before detaching can still be cleared.
     */
    override fun refreshFinish() {
        val viewCommand = RefreshFinishCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.refreshFinish()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. This command is separate from ShowDebtDialogCommand further down.
     */
    inner class ShowDebtFoundDialogCommand : ViewCommand<MapView>("showDebtFoundDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showDebtFoundDialog()
        }
    }

    /**
     * Each call made while detached queues one command, so the view may be asked twice if the
     * presenter called twice.
     */
    override fun showDebtFoundDialog() {
        val viewCommand = ShowDebtFoundDialogCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showDebtFoundDialog()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowDepositNotEnoughDialogCommand : ViewCommand<MapView>("showDepositNotEnoughDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showDepositNotEnoughDialog()
        }
    }

    /**
     * With no view attached, the request waits in the queue and the view opens the dialog on
     * attach.
     */
    override fun showDepositNotEnoughDialog() {
        val viewCommand = ShowDepositNotEnoughDialogCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showDepositNotEnoughDialog()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData reference for the help dialog.
     */
    inner class ShowBicycleRentFinishHelpDialogCommand(val activityData: ActivityData) : ViewCommand<MapView>("showBicycleRentFinishHelpDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showBicycleRentFinishHelpDialog(activityData)
        }
    }

    /**
     * Replays with the same ActivityData object, whose contents may have changed since the call.
     */
    override fun showBicycleRentFinishHelpDialog(activityData: ActivityData) {
        val viewCommand = ShowBicycleRentFinishHelpDialogCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showBicycleRentFinishHelpDialog(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries hash as an Int. The class does not read or check it.
     */
    inner class WriteBluetoothTokenHashCommand(val hash: Int) : ViewCommand<MapView>("writeBluetoothTokenHash", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.writeBluetoothTokenHash(hash)
        }
    }

    /**
     * This goes through the same queue as the UI commands. A hash sent while detached reaches the
     * view only when a view attaches, and then once.
     */
    override fun writeBluetoothTokenHash(hash: Int) {
        val viewCommand = WriteBluetoothTokenHashCommand(hash)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.writeBluetoothTokenHash(hash)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries duration as an Int. Its unit is decided by the view.
     */
    inner class HideVehiclePanelCommand(val duration: Int) : ViewCommand<MapView>("hideVehiclePanel", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideVehiclePanel(duration)
        }
    }

    /**
     * A call with duration 300 made while detached is replayed later as hideVehiclePanel(300), no
     * matter how much time has passed.
     */
    override fun hideVehiclePanel(duration: Int) {
        val viewCommand = HideVehiclePanelCommand(duration)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideVehiclePanel(duration)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * name and routingResult may be null, and zone is required. All three are stored as given.
     */
    inner class UpdateZoneInfoCommand(val name: String?, val routingResult: DirectionsResult?, val zone: Zone) : ViewCommand<MapView>("updateZoneInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateZoneInfo(name, routingResult, zone)
        }
    }

    /**
     * Each call made while detached queues its own update, and the last one replayed leaves the
     * zone information the view shows.
     */
    override fun updateZoneInfo(name: String?, routingResult: DirectionsResult?, zone: Zone) {
        val viewCommand = UpdateZoneInfoCommand(name, routingResult, zone)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateZoneInfo(name, routingResult, zone)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a MultiRentStatus value, which is declared inside MapView.
     */
    inner class ShowMultiRentProblemDialogCommand(val state: MapView.MultiRentStatus) : ViewCommand<MapView>("showMultiRentProblemDialog", OneExecutionStateStrategy::class.java){
        override fun apply(view: MapView) {
            view.showMultiRentProblemDialog(state)
        }
    }

    /**
     * The status is replayed exactly as passed. Two calls with different statuses while detached
     * show both, in order.
     */
    override fun showMultiRentProblemDialog(state: MapView.MultiRentStatus) {
        val viewCommand = ShowMultiRentProblemDialogCommand(state)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showMultiRentProblemDialog(state)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a ZoneWarning value, which is declared inside MapView.
     */
    inner class ShowZoneWarningCommand(val state: MapView.ZoneWarning) : ViewCommand<MapView>("showZoneWarning", OneExecutionStateStrategy::class.java){
        override fun apply(view: MapView) {
            view.showZoneWarning(state)
        }
    }

    /**
     * Queued like the other warnings. A call made while detached appears when a view attaches.
     */
    override fun showZoneWarning(state: MapView.ZoneWarning) {
        val viewCommand = ShowZoneWarningCommand(state)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showZoneWarning(state)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the UserZoneStatusWarningModel reference as given.
     */
    inner class ShowCurrentZoneWarningDialogCommand(val model: UserZoneStatusWarningModel) : ViewCommand<MapView>("showCurrentZoneWarningDialog", OneExecutionStateStrategy::class.java){
        override fun apply(view: MapView) {
            view.showCurrentZoneWarningDialog(model)
        }
    }

    /**
     * A separate tag from showZoneWarning. Both may be queued at once and replay in the order of
     * the calls.
     */
    override fun showCurrentZoneWarningDialog(model: UserZoneStatusWarningModel) {
        val viewCommand = ShowCurrentZoneWarningDialogCommand(model)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showCurrentZoneWarningDialog(model)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class HideZoneInfoCommand : ViewCommand<MapView>("hideZoneInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideZoneInfo()
        }
    }

    /**
     * A showZoneInfoPreview or updateZoneInfo followed by this method while detached replays as
     * the show, then the hide.
     */
    override fun hideZoneInfo() {
        val viewCommand = HideZoneInfoCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideZoneInfo()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * zone is nullable and is replayed as null when it was null. vehicleResponse is kept by
     * reference.
     */
    inner class UpdateRentedVehicleCommand(val vehicleResponse: SocketVehicleLocationResponse, val zone: Zone?) : ViewCommand<MapView>("updateRentedVehicle", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateRentedVehicle(vehicleResponse, zone)
        }
    }

    /**
     * Frequent socket updates sent while detached each add one command. All of them replay in
     * order on attach.
     */
    override fun updateRentedVehicle(vehicleResponse: SocketVehicleLocationResponse, zone: Zone?) {
        val viewCommand = UpdateRentedVehicleCommand(vehicleResponse, zone)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateRentedVehicle(vehicleResponse, zone)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes one active vehicle, an Array of vehicles and a marker state. The Array is kept by
     * reference.
     */
    inner class UpdateVehicleStateCommand(val activeVehicle: Vehicle, val vehicles: Array<Vehicle>, val state: MapScaleSettings.VehicleMarkerState) : ViewCommand<MapView>("updateVehicleState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateVehicleState(activeVehicle, vehicles, state)
        }
    }

    /**
     * The vehicles Array can be changed after the call, and a detached replay then sees the
     * changed elements.
     */
    override fun updateVehicleState(activeVehicle: Vehicle, vehicles: Array<Vehicle>, state: MapScaleSettings.VehicleMarkerState) {
        val viewCommand = UpdateVehicleStateCommand(activeVehicle, vehicles, state)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateVehicleState(activeVehicle, vehicles, state)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries price as an Int and priceSuffix as a String. Any formatting of the two together
     * happens in the view.
     */
    inner class UpdateRidePriceCommand(val price: Int, val priceSuffix: String) : ViewCommand<MapView>("updateRidePrice", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateRidePrice(price, priceSuffix)
        }
    }

    /**
     * Price updates sent while detached pile up, and the last one replayed is the price the view
     * ends on.
     */
    override fun updateRidePrice(price: Int, priceSuffix: String) {
        val viewCommand = UpdateRidePriceCommand(price, priceSuffix)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateRidePrice(price, priceSuffix)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * start and end are Longs and are forwarded without checking that start is not after end.
     */
    inner class ShowInspectionModeScreenCommand(val start: Long, val end: Long, val activityData: ActivityData) : ViewCommand<MapView>("showInspectionModeScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showInspectionModeScreen(start, end, activityData)
        }
    }

    /**
     * Both Longs and the ActivityData are replayed as they were at call time.
     */
    override fun showInspectionModeScreen(start: Long, end: Long, activityData: ActivityData) {
        val viewCommand = ShowInspectionModeScreenCommand(start, end, activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showInspectionModeScreen(start, end, activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class HideInspectionScreenCommand : ViewCommand<MapView>("hideInspectionScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideInspectionScreen()
        }
    }

    /**
     * If the inspection screen is shown and hidden while detached, both commands replay in order,
     * so the view opens and then closes it.
     */
    override fun hideInspectionScreen() {
        val viewCommand = HideInspectionScreenCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideInspectionScreen()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData reference for the damages screen.
     */
    inner class ShowVehicleDamagesScreenCommand(val activityData: ActivityData) : ViewCommand<MapView>("showVehicleDamagesScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showVehicleDamagesScreen(activityData)
        }
    }

    /**
     * With no view attached, the request waits in the queue and opens once on attach.
     */
    override fun showVehicleDamagesScreen(activityData: ActivityData) {
        val viewCommand = ShowVehicleDamagesScreenCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showVehicleDamagesScreen(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments. This is a different command from ShowDebtFoundDialogCommand, with its
     * own tag.
     */
    inner class ShowDebtDialogCommand : ViewCommand<MapView>("showDebtDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showDebtDialog()
        }
    }

    /**
     * Calling this and showDebtFoundDialog while detached queues both, and both dialogs are
     * requested on attach.
     */
    override fun showDebtDialog() {
        val viewCommand = ShowDebtDialogCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showDebtDialog()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries number as a String.
     */
    inner class ShowReportProblemDialogCommand(val number: String) : ViewCommand<MapView>("showReportProblemDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showReportProblemDialog(number)
        }
    }

    /**
     * The String is replayed exactly as given, including when it is empty.
     */
    override fun showReportProblemDialog(number: String) {
        val viewCommand = ShowReportProblemDialogCommand(number)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showReportProblemDialog(number)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowRateAppDialogCommand : ViewCommand<MapView>("showRateAppDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showRateAppDialog()
        }
    }

    /**
     * A request made while detached still reaches the view once, on the next attach.
     */
    override fun showRateAppDialog() {
        val viewCommand = ShowRateAppDialogCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showRateAppDialog()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowZoneInfoPreviewCommand : ViewCommand<MapView>("showZoneInfoPreview", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showZoneInfoPreview()
        }
    }

    /**
     * Queued with the other zone commands. Its order relative to hideZoneInfo follows the order of
     * the calls.
     */
    override fun showZoneInfoPreview() {
        val viewCommand = ShowZoneInfoPreviewCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showZoneInfoPreview()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData reference as given.
     */
    inner class ShowReportProblemSuggestionCommand(val activityData: ActivityData) : ViewCommand<MapView>("showReportProblemSuggestion", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showReportProblemSuggestion(activityData)
        }
    }

    /**
     * Replayed once on attach when sent while detached. It is removed after a direct delivery.
     */
    override fun showReportProblemSuggestion(activityData: ActivityData) {
        val viewCommand = ShowReportProblemSuggestionCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showReportProblemSuggestion(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments, and is separate from the hideVehiclePanel command, which takes a
     * duration.
     */
    inner class HideSelectedVehiclePanelCommand : ViewCommand<MapView>("hideSelectedVehiclePanel", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideSelectedVehiclePanel()
        }
    }

    /**
     * Each call queues its own command. Calls made while detached replay on attach in the order
     * they were made.
     */
    override fun hideSelectedVehiclePanel() {
        val viewCommand = HideSelectedVehiclePanelCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideSelectedVehiclePanel()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a FullRegistrationState value, which is declared inside MapView.
     */
    inner class SetRegistrationStateCommand(val state: MapView.FullRegistrationState) : ViewCommand<MapView>("setRegistrationState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.setRegistrationState(state)
        }
    }

    /**
     * States set while detached replay one after another, so the last state passed is the one the
     * view keeps.
     */
    override fun setRegistrationState(state: MapView.FullRegistrationState) {
        val viewCommand = SetRegistrationStateCommand(state)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.setRegistrationState(state)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowNeedFullRegistrationAlertCommand : ViewCommand<MapView>("showNeedFullRegistrationAlert", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showNeedFullRegistrationAlert()
        }
    }

    /**
     * Queued like the other alerts, so the alert appears once when a view attaches.
     */
    override fun showNeedFullRegistrationAlert() {
        val viewCommand = ShowNeedFullRegistrationAlertCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showNeedFullRegistrationAlert()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries only the dialog title as a String.
     */
    inner class ShowDepositUpgradeDialogCommand(val title: String) : ViewCommand<MapView>("showDepositUpgradeDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showDepositUpgradeDialog(title)
        }
    }

    /**
     * The title is fixed at call time and replayed unchanged.
     */
    override fun showDepositUpgradeDialog(title: String) {
        val viewCommand = ShowDepositUpgradeDialogCommand(title)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showDepositUpgradeDialog(title)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries the code as a String, unchanged from the caller.
     */
    inner class ShowScooterLockCodeCommand(val code: String) : ViewCommand<MapView>("showScooterLockCode", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showScooterLockCode(code)
        }
    }

    /**
     * A code sent while detached sits in the queue until a view attaches and is then shown once.
     */
    override fun showScooterLockCode(code: String) {
        val viewCommand = ShowScooterLockCodeCommand(code)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showScooterLockCode(code)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a Boolean.
     */
    inner class OnShowIconNinebotCommand(val show: Boolean) : ViewCommand<MapView>("onShowIconNinebot", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.onShowIconNinebot(show)
        }
    }

    /**
     * true and then false while detached replay in that order, so the view ends on the false call.
     */
    override fun onShowIconNinebot(show: Boolean) {
        val viewCommand = OnShowIconNinebotCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.onShowIconNinebot(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowScooterLockElectroCommand : ViewCommand<MapView>("showScooterLockElectro", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showScooterLockElectro()
        }
    }

    /**
     * Each call made while detached queues another identical command.
     */
    override fun showScooterLockElectro() {
        val viewCommand = ShowScooterLockElectroCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showScooterLockElectro()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData reference as given.
     */
    inner class ShowRentControlPanelCommand(val activityData: ActivityData) : ViewCommand<MapView>("showRentControlPanel", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showRentControlPanel(activityData)
        }
    }

    /**
     * Paired by name with hideRentControlPanel, which is queued separately, and the two replay in
     * the order of the calls.
     */
    override fun showRentControlPanel(activityData: ActivityData) {
        val viewCommand = ShowRentControlPanelCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showRentControlPanel(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries distance and minutes as two Ints, in that order.
     */
    inner class ShowDistanceToBookedVehicleCommand(val distance: Int, val minutes: Int) : ViewCommand<MapView>("showDistanceToBookedVehicle", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showDistanceToBookedVehicle(distance, minutes)
        }
    }

    /**
     * Both values are snapshots. Ten updates made while detached replay as ten calls, ending at
     * the latest.
     */
    override fun showDistanceToBookedVehicle(distance: Int, minutes: Int) {
        val viewCommand = ShowDistanceToBookedVehicleCommand(distance, minutes)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showDistanceToBookedVehicle(distance, minutes)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * vehicle is nullable, while info is required. totalPrice is an Int and isArendaActive a
     * Boolean.
     */
    inner class UpdateChargeInfoCommand(val totalPrice: Int, val vehicle: Vehicle?, val info: ChargeResponse, val isArendaActive: Boolean) : ViewCommand<MapView>("updateChargeInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateChargeInfo(totalPrice, vehicle, info, isArendaActive)
        }
    }

    /**
     * info is kept by reference, so a replay shows the ChargeResponse contents as they are at
     * delivery time.
     */
    override fun updateChargeInfo(totalPrice: Int, vehicle: Vehicle?, info: ChargeResponse, isArendaActive: Boolean) {
        val viewCommand = UpdateChargeInfoCommand(totalPrice, vehicle, info, isArendaActive)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateChargeInfo(totalPrice, vehicle, info, isArendaActive)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the list of URL strings by reference.
     */
    inner class ShowLastVehiclePhotosCommand(val urls: List<String>) : ViewCommand<MapView>("showLastVehiclePhotos", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showLastVehiclePhotos(urls)
        }
    }

    /**
     * An empty list is forwarded as empty. Whether anything is shown for it is up to the view.
     */
    override fun showLastVehiclePhotos(urls: List<String>) {
        val viewCommand = ShowLastVehiclePhotosCommand(urls)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showLastVehiclePhotos(urls)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowVerificationFailedDialogCommand : ViewCommand<MapView>("showVerificationFailedDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showVerificationFailedDialog()
        }
    }

    /**
     * With no view attached, the dialog request waits in the queue and appears on attach.
     */
    override fun showVerificationFailedDialog() {
        val viewCommand = ShowVerificationFailedDialogCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showVerificationFailedDialog()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class HideOpeningClosingLockInterfaceCommand : ViewCommand<MapView>("hideOpeningClosingLockInterface", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideOpeningClosingLockInterface()
        }
    }

    /**
     * If showOpeningClosingLockInterface and this method are both queued while detached, the show
     * replays first only when it was called first.
     */
    override fun hideOpeningClosingLockInterface() {
        val viewCommand = HideOpeningClosingLockInterfaceCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideOpeningClosingLockInterface()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowScooterInstructionCommand : ViewCommand<MapView>("showScooterInstruction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showScooterInstruction()
        }
    }

    /**
     * Queued under OneExecutionStateStrategy, so a request made while detached is shown once on
     * attach.
     */
    override fun showScooterInstruction() {
        val viewCommand = ShowScooterInstructionCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showScooterInstruction()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData reference for the instruction.
     */
    inner class ShowScooterRentHelpInstructionCommand(val activityData: ActivityData) : ViewCommand<MapView>("showScooterRentHelpInstruction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showScooterRentHelpInstruction(activityData)
        }
    }

    /**
     * The same ActivityData object is replayed, with whatever contents it has by then.
     */
    override fun showScooterRentHelpInstruction(activityData: ActivityData) {
        val viewCommand = ShowScooterRentHelpInstructionCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showScooterRentHelpInstruction(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class HideRentControlPanelCommand : ViewCommand<MapView>("hideRentControlPanel", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideRentControlPanel()
        }
    }

    /**
     * The counterpart of showRentControlPanel. Both are kept in the queue, in the order of the
     * calls.
     */
    override fun hideRentControlPanel() {
        val viewCommand = HideRentControlPanelCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideRentControlPanel()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a single Boolean flag.
     */
    inner class SetupVehicleTypeFilterButtonCommand(val isDefaultTypeFilter: Boolean) : ViewCommand<MapView>("setupVehicleTypeFilterButton", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.setupVehicleTypeFilterButton(isDefaultTypeFilter)
        }
    }

    /**
     * Flags set while detached replay in order, and the last one decides how the button ends up.
     */
    override fun setupVehicleTypeFilterButton(isDefaultTypeFilter: Boolean) {
        val viewCommand = SetupVehicleTypeFilterButtonCommand(isDefaultTypeFilter)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.setupVehicleTypeFilterButton(isDefaultTypeFilter)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a Boolean.
     */
    inner class ShowUnreadNewsIndicatorCommand(val show: Boolean) : ViewCommand<MapView>("showUnreadNewsIndicator", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showUnreadNewsIndicator(show)
        }
    }

    /**
     * Toggling the indicator several times while detached replays every toggle, ending on the last
     * value passed.
     */
    override fun showUnreadNewsIndicator(show: Boolean) {
        val viewCommand = ShowUnreadNewsIndicatorCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showUnreadNewsIndicator(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures enable as a Boolean.
     */
    inner class EnableParkingFilterCommand(val enable: Boolean) : ViewCommand<MapView>("enableParkingFilter", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.enableParkingFilter(enable)
        }
    }

    /**
     * Queued like the other filter commands. A true and then a false replay in that order.
     */
    override fun enableParkingFilter(enable: Boolean) {
        val viewCommand = EnableParkingFilterCommand(enable)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.enableParkingFilter(enable)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ImportantNews object by reference.
     */
    inner class ShowImportantNewsCommand(val importantNews: ImportantNews) : ViewCommand<MapView>("showImportantNews", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showImportantNews(importantNews)
        }
    }

    /**
     * Two news items sent while detached are both shown on attach, in the order of the calls.
     */
    override fun showImportantNews(importantNews: ImportantNews) {
        val viewCommand = ShowImportantNewsCommand(importantNews)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showImportantNews(importantNews)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries scannerMode as an Int. This class gives the number no meaning of its own.
     */
    inner class SetupScanButtonCommand(val scannerMode: Int) : ViewCommand<MapView>("setupScanButton", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.setupScanButton(scannerMode)
        }
    }

    /**
     * The mode is forwarded unchanged, and each call made while detached replays separately.
     */
    override fun setupScanButton(scannerMode: Int) {
        val viewCommand = SetupScanButtonCommand(scannerMode)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.setupScanButton(scannerMode)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the BonusesResponse reference as given.
     */
    inner class ShowGiftDialogCommand(val response: BonusesResponse) : ViewCommand<MapView>("showGiftDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showGiftDialog(response)
        }
    }

    /**
     * With no view attached, the dialog request waits in the queue and opens once on attach.
     */
    override fun showGiftDialog(response: BonusesResponse) {
        val viewCommand = ShowGiftDialogCommand(response)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showGiftDialog(response)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class HideFinishRentHintDialogCommand : ViewCommand<MapView>("hideFinishRentHintDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideFinishRentHintDialog()
        }
    }

    /**
     * Each call queues one command, so hides requested while detached still reach the view on
     * attach.
     */
    override fun hideFinishRentHintDialog() {
        val viewCommand = HideFinishRentHintDialogCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideFinishRentHintDialog()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a Boolean.
     */
    inner class ShowUseZoneMarkerCommand(val show: Boolean) : ViewCommand<MapView>("showUseZoneMarker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showUseZoneMarker(show)
        }
    }

    /**
     * Replays each value passed while detached, in order.
     */
    override fun showUseZoneMarker(show: Boolean) {
        val viewCommand = ShowUseZoneMarkerCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showUseZoneMarker(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a Boolean, independent of ShowEndZoneMarkersCommand.
     */
    inner class ShowEndZonesCommand(val show: Boolean) : ViewCommand<MapView>("showEndZones", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showEndZones(show)
        }
    }

    /**
     * Showing or hiding the end zones themselves is a separate queue entry from showing or hiding
     * their markers.
     */
    override fun showEndZones(show: Boolean) {
        val viewCommand = ShowEndZonesCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showEndZones(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Captures a Boolean.
     */
    inner class ShowEndZoneMarkersCommand(val show: Boolean) : ViewCommand<MapView>("showEndZoneMarkers", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showEndZoneMarkers(show)
        }
    }

    /**
     * A true and then a false made while detached replay in that order.
     */
    override fun showEndZoneMarkers(show: Boolean) {
        val viewCommand = ShowEndZoneMarkersCommand(show)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showEndZoneMarkers(show)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * vehicleMarkersState is nullable and filterTypes is a Set. Both are stored by reference.
     */
    inner class ShowVehicleMarkersCommand(val vehicleMarkersState: MapScaleSettings.VehicleMarkerState?, val filterTypes: Set<VehicleModel.Type>, val selectedDefaultType: Boolean) : ViewCommand<MapView>("showVehicleMarkers", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showVehicleMarkers(vehicleMarkersState, filterTypes, selectedDefaultType)
        }
    }

    /**
     * A null marker state is replayed as null. An empty filterTypes set is forwarded as empty.
     */
    override fun showVehicleMarkers(vehicleMarkersState: MapScaleSettings.VehicleMarkerState?, filterTypes: Set<VehicleModel.Type>, selectedDefaultType: Boolean) {

        val viewCommand = ShowVehicleMarkersCommand(vehicleMarkersState, filterTypes, selectedDefaultType)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showVehicleMarkers(vehicleMarkersState, filterTypes, selectedDefaultType)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a List of ActivityData by reference.
     */
    inner class UpdateWithParkingFilterCommand(val activityData: List<ActivityData>) : ViewCommand<MapView>("updateWithParkingFilter", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateWithParkingFilter(activityData)
        }
    }

    /**
     * Each call made while detached queues the list reference it was given. Later changes to a
     * mutable list show up in the replay.
     */
    override fun updateWithParkingFilter(activityData: List<ActivityData>) {
        val viewCommand = UpdateWithParkingFilterCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateWithParkingFilter(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds the ActivityData reference as given.
     */
    inner class ShowLowBatteryDialogCommand(val activityData: ActivityData) : ViewCommand<MapView>("showLowBatteryDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showLowBatteryDialog(activityData)
        }
    }

    /**
     * A call made while detached shows the dialog once on attach, using the current contents of
     * the same object.
     */
    override fun showLowBatteryDialog(activityData: ActivityData) {
        val viewCommand = ShowLowBatteryDialogCommand(activityData)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showLowBatteryDialog(activityData)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries hoursLeft and minutesLeft as two Ints, in that order.
     */
    inner class UpdateLowBatteryHolidayTimerCommand(val hoursLeft: Int, val minutesLeft: Int) : ViewCommand<MapView>("updateLowBatteryHolidayTimer", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateLowBatteryHolidayTimer(hoursLeft, minutesLeft)
        }
    }

    /**
     * If this is called every minute while detached, one command is queued per call. Thirty
     * minutes detached replays as 30 updates, ending at the latest time left.
     */
    override fun updateLowBatteryHolidayTimer(hoursLeft: Int, minutesLeft: Int) {
        val viewCommand = UpdateLowBatteryHolidayTimerCommand(hoursLeft, minutesLeft)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateLowBatteryHolidayTimer(hoursLeft, minutesLeft)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries distanceInMeters as an Int.
     */
    inner class ChangeLowBatteryHolidayTimerToAlarmZoneCommand(val distanceInMeters: Int) : ViewCommand<MapView>("changeLowBatteryHolidayTimerToAlarmZone", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.changeLowBatteryHolidayTimerToAlarmZone(distanceInMeters)
        }
    }

    /**
     * Queued separately from updateLowBatteryHolidayTimer. The two replay in the order of the
     * calls.
     */
    override fun changeLowBatteryHolidayTimerToAlarmZone(distanceInMeters: Int) {
        val viewCommand = ChangeLowBatteryHolidayTimerToAlarmZoneCommand(distanceInMeters)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.changeLowBatteryHolidayTimerToAlarmZone(distanceInMeters)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments and returns Unit, like every method on this interface.
     */
    inner class GetMyCoordinateCommand : ViewCommand<MapView>("getMyCoordinate", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.getMyCoordinate()
        }
    }

    /**
     * The presenter gets nothing back from this call. While detached, the request waits in the
     * queue and reaches the view on attach.
     */
    override fun getMyCoordinate() {
        val viewCommand = GetMyCoordinateCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.getMyCoordinate()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * zone is nullable and is replayed as null when it was null. activityData is kept by
     * reference.
     */
    inner class UpdateActivityDataCommand(val activityData: ActivityData, val zone: Zone?) : ViewCommand<MapView>("updateActivityData", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.updateActivityData(activityData, zone)
        }
    }

    /**
     * Updates sent while detached pile up and replay in order, so the view finishes on the last
     * data passed.
     */
    override fun updateActivityData(activityData: ActivityData, zone: Zone?) {
        val viewCommand = UpdateActivityDataCommand(activityData, zone)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.updateActivityData(activityData, zone)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments.
     */
    inner class ShowPackageScreenCommand : ViewCommand<MapView>("showPackageScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showPackageScreen()
        }
    }

    /**
     * Queued under OneExecutionStateStrategy, so a request made while detached opens the screen
     * once on attach.
     */
    override fun showPackageScreen() {
        val viewCommand = ShowPackageScreenCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showPackageScreen()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The parameter name visiblity is kept as spelled. insuranceInfo may be null and is replayed
     * as null.
     */
    inner class ShowInsuranceBtnCommand(val visiblity: Boolean, val insuranceInfo: InsuranceInfo?) : ViewCommand<MapView>("showInsuranceBtn", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showInsuranceBtn(visiblity, insuranceInfo)
        }
    }

    /**
     * A true and then a false made while detached replay in that order, each with its own
     * insuranceInfo.
     */
    override fun showInsuranceBtn(visiblity: Boolean, insuranceInfo: InsuranceInfo?) {
        val viewCommand = ShowInsuranceBtnCommand(visiblity, insuranceInfo)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showInsuranceBtn(visiblity, insuranceInfo)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a SolvencyStatus value, which is declared inside PaymentRepository.
     */
    inner class ShowAttentionDialogCommand(val solvencyStatus: PaymentRepository.SolvencyStatus) : ViewCommand<MapView>("showAttentionDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showAttentionDialog(solvencyStatus)
        }
    }

    /**
     * This is the last command in the file that uses OneExecutionStateStrategy. From here on,
     * calls made while detached are dropped.
     */
    override fun showAttentionDialog(solvencyStatus: PaymentRepository.SolvencyStatus) {
        val viewCommand = ShowAttentionDialogCommand(solvencyStatus)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showAttentionDialog(solvencyStatus)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * SkipStrategy queues nothing in beforeApply. With no view attached, this error is lost and
     * does not appear when a view attaches later.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<MapView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showNetworkError()
        }
    }

    /**
     * Delivered only to views attached at this moment. A network error that occurs while in the
     * background is never shown.
     */
    override fun showNetworkError() {
        val viewCommand = ShowNetworkErrorCommand()
        // Under SkipStrategy, this call and afterApply both leave the queue unchanged.
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Uses SkipStrategy like the other error commands.
     */
    inner class ShowUnknownErrorCommand : ViewCommand<MapView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showUnknownError()
        }
    }

    /**
     * Reaches only views that are attached now. Nothing is kept for a later attach.
     */
    override fun showUnknownError() {
        val viewCommand = ShowUnknownErrorCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showUnknownError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Carries message as a String. Under SkipStrategy the command is never replayed, so the
     * message is used only in the loop below.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<MapView>("showError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showError(message)
        }
    }

    /**
     * An error message sent while detached is dropped. Sent with two views attached, both show it.
     */
    override fun showError(message: String) {
        val viewCommand = ShowErrorCommand(message)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments and is never queued.
     */
    inner class ShowAuthorizationErrorCommand : ViewCommand<MapView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showAuthorizationError()
        }
    }

    /**
     * Delivered only to views that are attached now.
     */
    override fun showAuthorizationError() {
        val viewCommand = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showAuthorizationError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments and is never queued.
     */
    inner class ShowNotFoundErrorCommand : ViewCommand<MapView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showNotFoundError()
        }
    }

    /**
     * Reaches only views attached at the time of the call.
     */
    override fun showNotFoundError() {
        val viewCommand = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments and is never queued.
     */
    inner class ShowInternalServerErrorCommand : ViewCommand<MapView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showInternalServerError()
        }
    }

    /**
     * Dropped when no view is attached.
     */
    override fun showInternalServerError() {
        val viewCommand = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showInternalServerError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Takes no arguments and is never queued.
     */
    inner class ShowBadGatewayErrorCommand : ViewCommand<MapView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showBadGatewayError()
        }
    }

    /**
     * Reaches only views attached at the time of the call.
     */
    override fun showBadGatewayError() {
        val viewCommand = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Uses SkipStrategy, so a loading indicator requested while detached is never shown later.
     */
    inner class ShowLoadingCommand : ViewCommand<MapView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showLoading()
        }
    }

    /**
     * If showLoading reaches a view but the matching hideLoading is sent while no view is
     * attached, the hide is dropped and nothing replays it.
     */
    override fun showLoading() {
        val viewCommand = ShowLoadingCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Uses SkipStrategy, just like showLoading.
     */
    inner class HideLoadingCommand : ViewCommand<MapView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideLoading()
        }
    }

    /**
     * Both this call and showLoading are dropped while detached. Neither is replayed, so after
     * reattaching, the view shows whatever indicator state it last received.
     */
    override fun hideLoading() {
        val viewCommand = HideLoadingCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Uses SkipStrategy, independent of the general loading commands.
     */
    inner class ShowBluetoothLoadingCommand : ViewCommand<MapView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.showBluetoothLoading()
        }
    }

    /**
     * Delivered only to views attached at the time of the call.
     */
    override fun showBluetoothLoading() {
        val viewCommand = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.showBluetoothLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Uses SkipStrategy, just like showBluetoothLoading.
     */
    inner class HideBluetoothLoadingCommand : ViewCommand<MapView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * A hide sent while detached is dropped. A bluetooth indicator shown earlier therefore gets no
     * matching hide replayed on attach.
     */
    override fun hideBluetoothLoading() {
        val viewCommand = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.hideBluetoothLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Holds a View reference together with a Boolean. Because SkipStrategy queues nothing, the
     * reference is not held anywhere once this call returns.
     */
    inner class DisableButtonCommand(val button: View, val state: Boolean) : ViewCommand<MapView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: MapView) {
            view.disableButton(button, state)
        }
    }

    /**
     * Reaches only views that are attached now, and each of them receives the same button
     * reference and state.
     */
    override fun disableButton(button: View, state: Boolean) {
        val viewCommand = DisableButtonCommand(button, state)
        viewCommands.beforeApply(viewCommand)

        if (hasNotView()) return

        for (view in views) {
            view.disableButton(button, state)
        }
        viewCommands.afterApply(viewCommand)
    }
}
