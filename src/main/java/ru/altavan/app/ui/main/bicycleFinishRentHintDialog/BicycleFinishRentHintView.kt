/*
 * Declares the calls that can be made on the rent-finish hint dialog, on top of the base dialog
 * calls: setup with activity and zone data, Bluetooth button and progress, help, waiting for a
 * device, and finishing.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.ui.base.BaseDialogView

interface BicycleFinishRentHintView : BaseDialogView {
    /**
     * SkipStrategy on every method declared here means each call reaches only the views attached
     * at that moment and is never replayed when a view attaches later.
     */
    @StateStrategyType(SkipStrategy::class)
    fun setup(activityData: ActivityData?, rentFinishingCondition: RentFinishingZoneCondition?)

    @StateStrategyType(SkipStrategy::class)
    fun showBluetoothButton(needShow: Boolean)

    @StateStrategyType(SkipStrategy::class)
    fun finish()

    @StateStrategyType(SkipStrategy::class)
    fun showBluetoothConnectionProgress(needShow: Boolean)

    @StateStrategyType(SkipStrategy::class)
    fun prepareBluetooth()

    @StateStrategyType(SkipStrategy::class)
    fun showOfoBleHelp()

    @StateStrategyType(SkipStrategy::class)
    fun showWaitForDevice(needShow: Boolean)
}
