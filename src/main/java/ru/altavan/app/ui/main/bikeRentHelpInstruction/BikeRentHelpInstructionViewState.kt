/*
 * Records presenter calls for a BikeRentHelpInstructionView screen and forwards them to the
 * attached views. Each override wraps its arguments in a command and hands it to viewCommands,
 * whose strategy can store or drop it. It then calls the same method on every attached view and
 * reports the delivery through afterApply. When no view is attached the method returns right after
 * beforeApply, so only commands that their strategy keeps reach a view later. setStep and
 * closeScreen use AddToEndSingleStrategy; the rest use SkipStrategy.
 */
package ru.altavan.app.ui.main.bikeRentHelpInstruction

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

/**
 * Implements the view interface itself, so the presenter talks to this object as if it were the
 * screen while real views come and go.
 */
class `BikeRentHelpInstructionView$$State` : MvpViewState<BikeRentHelpInstructionView>(), BikeRentHelpInstructionView {

    /**
     * Example: setStep(Preparation) then setStep(Acceleration) with no view attached leaves only
     * the Acceleration command queued, and it is applied once when a view attaches.
     */
    override fun setStep(step: BikeRentHelpInstructionView.InstructionBikeStep) {
        val command = SetStepCommand(step)
        viewCommands.beforeApply(command)
        // Returning here skips afterApply as well, so a command is reported as applied only when
        // at least one view received it.
        if (hasNotView()) return
        for (view in views) view.setStep(step)
        viewCommands.afterApply(command)
    }

    /**
     * Kept like setStep, so a view attaching after this call still receives closeScreen.
     */
    override fun closeScreen() {
        val command = CloseScreenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.closeScreen()
        viewCommands.afterApply(command)
    }

    /**
     * This and the following overrides forward calls declared in BaseView; their commands use
     * SkipStrategy, so a call made while no view is attached is lost rather than replayed.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showNetworkError()
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showUnknownError()
        viewCommands.afterApply(command)
    }

    /**
     * The message travels inside ShowErrorCommand for this delivery only; SkipStrategy does not
     * keep the command.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showError(message)
        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showAuthorizationError()
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showNotFoundError()
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showInternalServerError()
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showBadGatewayError()
        viewCommands.afterApply(command)
    }

    /**
     * Loading indicators are not restored for a view that attaches later, since these commands are
     * skipped, not stored.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showLoading()
        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.hideLoading()
        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showBluetoothLoading()
        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.hideBluetoothLoading()
        viewCommands.afterApply(command)
    }

    /**
     * The button reference is passed straight through to each view, and the command carrying it is
     * not retained.
     */
    override fun disableButton(button: View, disabled: Boolean) {
        val command = DisableButtonCommand(button, disabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.disableButton(button, disabled)
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy removes any earlier command of the same class before adding this one,
     * so the queue holds at most one step.
     */
    inner class SetStepCommand(val arg0: BikeRentHelpInstructionView.InstructionBikeStep) : ViewCommand<BikeRentHelpInstructionView>("setStep", AddToEndSingleStrategy::class.java) {
        /**
         * Replayed from the queue on attach, this is how a recreated screen returns to the last
         * step.
         */
        override fun apply(view: BikeRentHelpInstructionView) {
            view.setStep(arg0)
        }
    }

    /**
     * Carries no arguments; its presence in the queue is all that matters for replay.
     */
    inner class CloseScreenCommand : ViewCommand<BikeRentHelpInstructionView>("closeScreen", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.closeScreen()
        }
    }

    /**
     * Error commands apply only to views attached at the moment of the call.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<BikeRentHelpInstructionView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<BikeRentHelpInstructionView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showUnknownError()
        }
    }

    inner class ShowErrorCommand(val arg0: String) : ViewCommand<BikeRentHelpInstructionView>("showError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showError(arg0)
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<BikeRentHelpInstructionView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<BikeRentHelpInstructionView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<BikeRentHelpInstructionView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<BikeRentHelpInstructionView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showBadGatewayError()
        }
    }

    /**
     * Paired with HideLoadingCommand; neither is kept, so a view that attaches between the two
     * calls never shows the indicator.
     */
    inner class ShowLoadingCommand : ViewCommand<BikeRentHelpInstructionView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<BikeRentHelpInstructionView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<BikeRentHelpInstructionView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<BikeRentHelpInstructionView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * Both arguments are stored as fields so that apply can hand them to the view unchanged.
     */
    inner class DisableButtonCommand(val arg0: View, val arg1: Boolean) : ViewCommand<BikeRentHelpInstructionView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: BikeRentHelpInstructionView) {
            view.disableButton(arg0, arg1)
        }
    }

}
