/*
 * Declares the commands a presenter sends to the vehicle-number screen through Moxy. Every method
 * returns nothing, and its annotation sets how the view state buffers that command. Methods marked
 * AddToEndSingleStrategy hold screen state and are replayed to a view that attaches later. Methods
 * marked OneExecutionStateStrategy are one-off events, delivered once and then forgotten.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseView

interface EnterVehicleNumberView : BaseView {

    /**
     * The command is held while no view is attached, applied once, then dropped, so a recreated
     * screen does not receive the code again.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun setVehicleCode(vehicleNumber: String)

    /**
     * Only the latest type is kept: a new call replaces the queued one, and that one is replayed
     * every time a view reattaches.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setupVehicleType(type: VehicleModel.Type)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDebtFoundDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDepositNotEnoughDialog()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showOfoBleError()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun writeBluetoothTokenHash(bluetoothTokenHash: Int)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showCantOpenLockWarning()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun finish()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNinebotVideoInstruction()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideNinebotVideoInstruction()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showDepositUpgradeDialog(depositId: String)

    /**
     * Kept like setupVehicleType, so a reattached view gets only the last value; for example, true
     * then false replays just false.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun showBluetoothConnectionProgress(needShow: Boolean)

    /**
     * All six values travel in one command, so the view always receives them together in a single
     * call.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPowerReserve(
            charge: ChargeResponse,
            needShowPowerReserveInKm: Boolean,
            maxChargePercentage: Int,
            greenPercentage: Int,
            yellowPercentage: Int,
            fbCharge: Boolean
    )

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hidePowerReserve()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNeedFullRegistrationAlert()

    /**
     * This is stored state as well: after the screen is recreated, the button returns to the last
     * value passed here.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun unlockButtonEnabled(enable: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showRedirectToNearestVehicle(latitude: Double, longitude: Double, message: String)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun prepareBluetooth()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showLocationError()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun detailsVehicle(rate: RatesResponse?)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun changeVisibilityRate(visibility: Boolean)

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNeedReplenishAccount()

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showServerError(error: String)
}
