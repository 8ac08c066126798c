/*
 * Declares the calls the rent control dialog's view accepts, with AddToEndSingle as the default
 * strategy and OneExecution on the one-shot calls.
 */
package ru.altavan.app.ui.main.rentControlDialog

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.ui.base.BaseDialogView

/**
 * Applies to every method here that has no annotation of its own; RentControlView$$State passes
 * the matching strategy class to each command.
 */
@StateStrategyType(AddToEndSingleStrategy::class)
interface RentControlView : BaseDialogView {
    fun setup(activityData: ActivityData, rentFinishingCondition: RentFinishingZoneCondition)
    /**
     * One-shot: the lock code is shown once and not replayed on reattach.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showLockCode(lockCode: String)
    fun showVehicleRentFinishScreen(activityData: ActivityData)
    fun showBicycleRentFinishHelp(activityData: ActivityData)
    fun showWaitingConfirmationInstruction()
    fun showWaitingElectroConfirmationInstruction()
    fun updateRentConditionState(activityData: ActivityData, rentFinishingCondition: RentFinishingZoneCondition)
    fun finish()
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun prepareBluetooth()
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNinebotVideoInstruction()
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun hideNinebotVideoInstruction()
    fun onNinebotLockClosed(value: String)
}
