/*
 * Queues and forwards every RentControlView call, so the rent control dialog's presenter can call
 * the view whether or not a view is attached. Each interface method wraps its arguments in an
 * inner ViewCommand, tagged with the method name and a strategy class. It passes the command to
 * viewCommands.beforeApply so the strategy can edit the saved queue, calls the same method
 * directly on every attached view, and then lets the strategy react in afterApply. When a view
 * attaches later, Moxy replays the queued commands through each command's apply, so the queue is
 * the state the dialog is rebuilt from. The strategy decides what survives: AddToEndSingle keeps
 * the latest command of a kind, OneExecution keeps a command only until it has run once, and Skip
 * keeps none.
 */
package ru.altavan.app.ui.main.rentControlDialog

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.RentFinishingZoneCondition

// Moxy resolves the view state class by this exact name
class `RentControlView$$State` : MvpViewState<RentControlView>(), RentControlView {

    /**
     * Captures both arguments so the setup call can be replayed unchanged on a view that attaches
     * after the call was made; AddToEndSingle keeps only the newest SetupCommand in the queue.
     */
    inner class SetupCommand(
        val activityData: ActivityData,
        val rentFinishingCondition: RentFinishingZoneCondition
    ) : ViewCommand<RentControlView>("setup", AddToEndSingleStrategy::class.java) {
        /**
         * Moxy calls this while restoring a newly attached view; the setup override below does not
         * use it and calls the views itself.
         */
        override fun apply(view: RentControlView) {
            view.setup(activityData, rentFinishingCondition)
        }
    }

    /**
     * Every override in this class follows these steps: build the command, let its strategy update
     * the queue, deliver the call to live views, then run the strategy's after-delivery step.
     */
    override fun setup(activityData: ActivityData, rentFinishingCondition: RentFinishingZoneCondition) {
        val command = SetupCommand(activityData, rentFinishingCondition)
        // Runs before the view check, so the call is recorded even when no view is attached; with
        // AddToEndSingle an earlier SetupCommand is dropped first, so setup(a, x) then setup(b, y)
        // while detached leaves only the (b, y) command to replay.
        viewCommands.beforeApply(command)
        // Returning here also skips afterApply, which matters for OneExecution commands: they stay
        // queued and run once on the next attach.
        if (hasNotView()) return
        // Each attached view receives the call directly; the queued copy serves only views that
        // attach later.
        for (view in views) view.setup(activityData, rentFinishingCondition)
        viewCommands.afterApply(command)
    }

    /**
     * OneExecution: if no view is attached the code waits in the queue; once it has reached a
     * view, afterApply removes it, so a reattached view does not show it again.
     */
    inner class ShowLockCodeCommand(
        val lockCode: String
    ) : ViewCommand<RentControlView>("showLockCode", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showLockCode(lockCode)
        }
    }

    override fun showLockCode(lockCode: String) {
        val command = ShowLockCodeCommand(lockCode)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showLockCode(lockCode)
        viewCommands.afterApply(command)
    }

    /**
     * Kept under AddToEndSingle, so a reattached view reopens the vehicle finish screen with the
     * most recent activityData.
     */
    inner class ShowVehicleRentFinishScreenCommand(
        val activityData: ActivityData
    ) : ViewCommand<RentControlView>("showVehicleRentFinishScreen", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showVehicleRentFinishScreen(activityData)
        }
    }

    override fun showVehicleRentFinishScreen(activityData: ActivityData) {
        val command = ShowVehicleRentFinishScreenCommand(activityData)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showVehicleRentFinishScreen(activityData)
        viewCommands.afterApply(command)
    }

    inner class ShowBicycleRentFinishHelpCommand(
        val activityData: ActivityData
    ) : ViewCommand<RentControlView>("showBicycleRentFinishHelp", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showBicycleRentFinishHelp(activityData)
        }
    }

    override fun showBicycleRentFinishHelp(activityData: ActivityData) {
        val command = ShowBicycleRentFinishHelpCommand(activityData)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showBicycleRentFinishHelp(activityData)
        viewCommands.afterApply(command)
    }

    /**
     * Takes no arguments; AddToEndSingle keeps at most one of these in the queue however often it
     * is called.
     */
    inner class ShowWaitingConfirmationInstructionCommand : ViewCommand<RentControlView>("showWaitingConfirmationInstruction", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showWaitingConfirmationInstruction()
        }
    }

    override fun showWaitingConfirmationInstruction() {
        val command = ShowWaitingConfirmationInstructionCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showWaitingConfirmationInstruction()
        viewCommands.afterApply(command)
    }

    inner class ShowWaitingElectroConfirmationInstructionCommand : ViewCommand<RentControlView>("showWaitingElectroConfirmationInstruction", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showWaitingElectroConfirmationInstruction()
        }
    }

    override fun showWaitingElectroConfirmationInstruction() {
        val command = ShowWaitingElectroConfirmationInstructionCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showWaitingElectroConfirmationInstruction()
        viewCommands.afterApply(command)
    }

    /**
     * This is a different command class from SetupCommand, so AddToEndSingle keeps the latest of
     * each, and on restore both the last setup and the last update are replayed in the order they
     * were queued.
     */
    inner class UpdateRentConditionStateCommand(
        val activityData: ActivityData,
        val rentFinishingCondition: RentFinishingZoneCondition
    ) : ViewCommand<RentControlView>("updateRentConditionState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.updateRentConditionState(activityData, rentFinishingCondition)
        }
    }

    override fun updateRentConditionState(activityData: ActivityData, rentFinishingCondition: RentFinishingZoneCondition) {
        val command = UpdateRentConditionStateCommand(activityData, rentFinishingCondition)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.updateRentConditionState(activityData, rentFinishingCondition)
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingle leaves finish in the queue after delivery, so it is applied again to any view
     * that attaches later.
     */
    inner class FinishCommand : ViewCommand<RentControlView>("finish", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.finish()
        }
    }

    override fun finish() {
        val command = FinishCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.finish()
        viewCommands.afterApply(command)
    }

    /**
     * OneExecution: each call prepares Bluetooth once, and the call is not repeated when a view is
     * restored after it has run.
     */
    inner class PrepareBluetoothCommand() : ViewCommand<RentControlView>("prepareBluetooth", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.prepareBluetooth()
        }
    }

    override fun prepareBluetooth() {
        val command = PrepareBluetoothCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.prepareBluetooth()
        viewCommands.afterApply(command)
    }


    /**
     * Show and hide are separate OneExecution commands, so neither replaces the other; if both are
     * called while detached, both run once, in call order, on attach.
     */
    inner class ShowNinebotVideoInstructionCommand() : ViewCommand<RentControlView>("showNinebotVideoInstruction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showNinebotVideoInstruction()
        }
    }

    override fun showNinebotVideoInstruction() {
        val command = ShowNinebotVideoInstructionCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showNinebotVideoInstruction()
        viewCommands.afterApply(command)
    }

    inner class HideNinebotVideoInstructionCommand() : ViewCommand<RentControlView>("hideNinebotVideoInstruction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.hideNinebotVideoInstruction()
        }
    }

    override fun hideNinebotVideoInstruction() {
        val command = HideNinebotVideoInstructionCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.hideNinebotVideoInstruction()
        viewCommands.afterApply(command)
    }


    /**
     * Unlike the nearby one-shot calls, this uses AddToEndSingle, so the latest value is replayed
     * to every view that attaches later.
     */
    inner class OnNinebotLockClosedCommand(val value: String) : ViewCommand<RentControlView>("onNinebotLockClosed", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.onNinebotLockClosed(value)
        }
    }

    override fun onNinebotLockClosed(value: String) {
        val command = OnNinebotLockClosedCommand(value)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.onNinebotLockClosed(value)
        viewCommands.afterApply(command)
    }

    /**
     * OneExecution, like showError below: the error is shown once, even if it was raised while no
     * view was attached.
     */
    inner class ShowNetworkErrorCommand() : ViewCommand<RentControlView>("showNetworkError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showNetworkError()
        }
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showNetworkError()
        viewCommands.afterApply(command)
    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<RentControlView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showError(message)
        }
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showError(message)
        viewCommands.afterApply(command)
    }

    /**
     * Skip: beforeApply leaves the queue untouched, so this error reaches only the views attached
     * at the moment of the call and is lost if there are none.
     */
    inner class ShowAuthorizationErrorCommand() : ViewCommand<RentControlView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showAuthorizationError()
        }
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showAuthorizationError()
        viewCommands.afterApply(command)
    }

    /**
     * Same Skip behaviour as showAuthorizationError: nothing is queued.
     */
    inner class ShowNotFoundErrorCommand() : ViewCommand<RentControlView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showNotFoundError()
        }
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showNotFoundError()
        viewCommands.afterApply(command)
    }

    /**
     * Skip as well, so a view that attaches later never sees this error.
     */
    inner class ShowInternalServerErrorCommand() : ViewCommand<RentControlView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showInternalServerError()
        }
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showInternalServerError()
        viewCommands.afterApply(command)
    }

    /**
     * Skip as well; delivered only to views attached right now.
     */
    inner class ShowBadGatewayErrorCommand() : ViewCommand<RentControlView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showBadGatewayError()
        }
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showBadGatewayError()
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingle makes the loading flag restorable state: showLoading(true) then
     * showLoading(false) while detached leaves only false, so the restored view shows no progress.
     */
    inner class ShowLoadingCommand(val isLoading: Boolean) : ViewCommand<RentControlView>("showLoading", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showLoading(isLoading)
        }
    }

    override fun showLoading(isLoading: Boolean) {
        val command = ShowLoadingCommand(isLoading)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showLoading(isLoading)
        viewCommands.afterApply(command)
    }

    /**
     * OneExecution, unlike the Skip errors above, so this error waits for a view if none is
     * attached.
     */
    inner class ShowUnknownErrorCommand() : ViewCommand<RentControlView>("showUnknownError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showUnknownError()
        }
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showUnknownError()
        viewCommands.afterApply(command)
    }

    /**
     * Like finish, closeDialog stays queued under AddToEndSingle and is replayed to later views.
     */
    inner class CloseDialogCommand : ViewCommand<RentControlView>("closeDialog", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.closeDialog()
        }
    }

    override fun closeDialog() {
        val command = CloseDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.closeDialog()
        viewCommands.afterApply(command)
    }

    /**
     * Bluetooth progress visibility is kept as state; only the last isVisible value is replayed.
     */
    inner class ShowBluetoothProgressCommand(val isVisible: Boolean) : ViewCommand<RentControlView>("showBluetoothProgress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showBluetoothProgress(isVisible)
        }
    }

    override fun showBluetoothProgress(isVisible: Boolean) {
        val command = ShowBluetoothProgressCommand(isVisible)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showBluetoothProgress(isVisible)
        viewCommands.afterApply(command)
    }

    /**
     * This is the only error command here that uses AddToEndSingle, so the location error stays
     * queued and is shown again on each reattach rather than once.
     */
    inner class ShowLocationErrorCommand() : ViewCommand<RentControlView>("showLocationError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: RentControlView) {
            view.showLocationError()
        }
    }

    override fun showLocationError() {
        val command = ShowLocationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showLocationError()
        viewCommands.afterApply(command)
    }
}
