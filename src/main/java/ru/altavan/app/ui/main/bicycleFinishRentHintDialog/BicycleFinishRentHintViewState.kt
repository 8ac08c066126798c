/*
 * Records and forwards every call on the hint dialog's view interface. Each method wraps its
 * arguments in a ViewCommand, lets the command queue's strategy decide whether to keep it, and
 * then calls the same method on each attached view. The inner command classes carry the arguments
 * plus a tag and strategy class, so the queue can replay stored commands on a view that attaches
 * later. Every method keeps the same order: beforeApply, an early return when no view is attached,
 * a loop over the views, then afterApply.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.RentFinishingZoneCondition

class `BicycleFinishRentHintView$$State` :
    MvpViewState<BicycleFinishRentHintView>(),
    BicycleFinishRentHintView {

    override fun setup(
        activityData: ActivityData?,
        rentFinishingCondition: RentFinishingZoneCondition?
    ) {
        // The command is built before the view check so the strategy can queue it even when no
        // view is attached yet.
        val command = SetupCommand(activityData, rentFinishingCondition)
        // beforeApply hands the command to its strategy first; SkipStrategy stores nothing, so a
        // setup call made while no view is attached is lost.
        viewCommands.beforeApply(command)
        // With no view attached the method ends here and afterApply is not run; the queue keeps
        // whatever the strategy stored in beforeApply.
        if (hasNotView()) {
            return
        }
        // Every attached view gets the same arguments, so two attached views receive identical
        // calls.
        for (view in views) {
            view.setup(activityData, rentFinishingCondition)
        }
        // afterApply runs only after the views have been called; for one-execution commands this
        // is where the command leaves the queue.
        viewCommands.afterApply(command)
    }

    override fun showBluetoothButton(needShow: Boolean) {
        val command = ShowBluetoothButtonCommand(needShow)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBluetoothButton(needShow)
        }
        viewCommands.afterApply(command)
    }

    override fun finish() {
        val command = FinishCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.finish()
        }
        viewCommands.afterApply(command)
    }

    override fun showBluetoothConnectionProgress(needShow: Boolean) {
        val command = ShowBluetoothConnectionProgressCommand(needShow)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBluetoothConnectionProgress(needShow)
        }
        viewCommands.afterApply(command)
    }

    override fun prepareBluetooth() {
        val command = PrepareBluetoothCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.prepareBluetooth()
        }
        viewCommands.afterApply(command)
    }

    override fun showOfoBleHelp() {
        val command = ShowOfoBleHelpCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showOfoBleHelp()
        }
        viewCommands.afterApply(command)
    }

    override fun showWaitForDevice(needShow: Boolean) {
        val command = ShowWaitForDeviceCommand(needShow)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showWaitForDevice(needShow)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Unlike the dialog-specific methods, this call uses a command with OneExecutionStateStrategy,
     * so an error raised while no view is attached is kept and shown once when a view appears.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * The message is stored in the command, so a queued error shows the same text when it is
     * replayed.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(command)
    }

    /**
     * This command uses SkipStrategy, so only views attached right now see it, unlike the network,
     * generic and unknown errors, which are held for one later delivery.
     */
    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showAuthorizationError()
        }
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showInternalServerError()
        }
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy keeps only the latest loading command, so a view attaching later sees
     * only the newest value; for example, true followed by false leaves just false in the queue.
     */
    override fun showLoading(needShow: Boolean) {
        val command = ShowLoadingCommand(needShow)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showLoading(needShow)
        }
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showUnknownError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * The close command stays queued under AddToEndSingleStrategy, so a view that attaches after
     * this call is closed again on replay.
     */
    override fun closeDialog() {
        val command = CloseDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.closeDialog()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Unlike showBluetoothConnectionProgress, which is skipped, this progress state is kept and
     * replayed to views that attach later, latest value only.
     */
    override fun showBluetoothProgress(needShow: Boolean) {
        val command = ShowBluetoothProgressCommand(needShow)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBluetoothProgress(needShow)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Kept by AddToEndSingleStrategy, so this error is shown again to each view that attaches
     * later, not just once.
     */
    override fun showLocationError() {
        val command = ShowLocationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showLocationError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Holds both nullable arguments as given, so a replay passes nulls through unchanged; the tag
     * string names the method for strategies that match commands by tag.
     */
    inner class SetupCommand(
        val activityData: ActivityData?,
        val rentFinishingCondition: RentFinishingZoneCondition?
    ) : ViewCommand<BicycleFinishRentHintView>("setup", SkipStrategy::class.java) {
        /**
         * apply is what the queue calls on replay; it repeats the original call on one view with
         * the stored arguments.
         */
        override fun apply(view: BicycleFinishRentHintView) {
            view.setup(activityData, rentFinishingCondition)
        }
    }

    inner class ShowBluetoothButtonCommand(val needShow: Boolean) :
        ViewCommand<BicycleFinishRentHintView>(
            "showBluetoothButton",
            SkipStrategy::class.java
        ) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showBluetoothButton(needShow)
        }
    }

    /**
     * Has no fields, so any two instances replay identically; under SkipStrategy it is never kept
     * for replay.
     */
    inner class FinishCommand :
        ViewCommand<BicycleFinishRentHintView>("finish", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.finish()
        }
    }

    inner class ShowBluetoothConnectionProgressCommand(val needShow: Boolean) :
        ViewCommand<BicycleFinishRentHintView>(
            "showBluetoothConnectionProgress",
            SkipStrategy::class.java
        ) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showBluetoothConnectionProgress(needShow)
        }
    }

    inner class PrepareBluetoothCommand :
        ViewCommand<BicycleFinishRentHintView>("prepareBluetooth", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.prepareBluetooth()
        }
    }

    inner class ShowOfoBleHelpCommand :
        ViewCommand<BicycleFinishRentHintView>("showOfoBleHelp", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showOfoBleHelp()
        }
    }

    inner class ShowWaitForDeviceCommand(val needShow: Boolean) :
        ViewCommand<BicycleFinishRentHintView>("showWaitForDevice", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showWaitForDevice(needShow)
        }
    }

    /**
     * OneExecutionStateStrategy delivers this command to the next view that receives it and then
     * drops it from the queue.
     */
    inner class ShowNetworkErrorCommand :
        ViewCommand<BicycleFinishRentHintView>(
            "showNetworkError", OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showNetworkError()
        }
    }

    inner class ShowErrorCommand(val message: String) :
        ViewCommand<BicycleFinishRentHintView>(
            "showError", OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showError(message)
        }
    }

    /**
     * The authorization, not-found, server and gateway error commands all use SkipStrategy, so
     * none of them is replayed to a view attaching later.
     */
    inner class ShowAuthorizationErrorCommand :
        ViewCommand<BicycleFinishRentHintView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand :
        ViewCommand<BicycleFinishRentHintView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand :
        ViewCommand<BicycleFinishRentHintView>(
            "showInternalServerError", SkipStrategy::class.java
        ) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand :
        ViewCommand<BicycleFinishRentHintView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showBadGatewayError()
        }
    }

    /**
     * AddToEndSingleStrategy removes any earlier command with the same tag before appending, so at
     * most one loading command sits in the queue.
     */
    inner class ShowLoadingCommand(val needShow: Boolean) :
        ViewCommand<BicycleFinishRentHintView>("showLoading", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showLoading(needShow)
        }
    }

    inner class ShowUnknownErrorCommand :
        ViewCommand<BicycleFinishRentHintView>(
            "showUnknownError", OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showUnknownError()
        }
    }

    /**
     * No arguments, so keeping a single queued instance is enough to close any view that attaches
     * later.
     */
    inner class CloseDialogCommand :
        ViewCommand<BicycleFinishRentHintView>("closeDialog", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.closeDialog()
        }
    }

    inner class ShowBluetoothProgressCommand(val needShow: Boolean) :
        ViewCommand<BicycleFinishRentHintView>("showBluetoothProgress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showBluetoothProgress(needShow)
        }
    }

    /**
     * Shares the keep-latest strategy of the loading and Bluetooth progress commands, so the queue
     * holds at most one of these.
     */
    inner class ShowLocationErrorCommand :
        ViewCommand<BicycleFinishRentHintView>("showLocationError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BicycleFinishRentHintView) {
            view.showLocationError()
        }
    }
}
