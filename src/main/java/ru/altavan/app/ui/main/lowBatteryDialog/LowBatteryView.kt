/*
 * Adds two low-battery dialog calls, setup from a vehicle and the seconds left, and
 * showNearestParking, whose latest call replays to reattached views.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.ui.base.BaseDialogView

@StateStrategyType(AddToEndSingleStrategy::class)
interface LowBatteryView : BaseDialogView {
    fun setup(vehicle: Vehicle, secondsLeft: Long)
    fun showNearestParking()
}
