/*
 * Sits between the presenter and any attached instruction views. Each view method wraps its call
 * in a command, lets the command queue apply that command's strategy, and then forwards the call
 * to every attached view. setStep and closeScreen use AddToEndSingleStrategy, so the queue keeps
 * only the newest of each and replays it to a view that attaches later. All other methods use
 * SkipStrategy, so they reach only the views attached at call time and are lost otherwise.
 */
package ru.altavan.app.ui.main.scooterRentHelpInstruction

import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

class `ScooterRentHelpInstructionView$$State` : MvpViewState<ScooterRentHelpInstructionView>(), ScooterRentHelpInstructionView {
    /**
     * The same order is used by every method below: record the command in the queue first, then
     * deliver the call.
     */
    override fun setStep() {
        val command = SetStepCommand()
        // Under AddToEndSingleStrategy this removes any earlier SetStepCommand from the queue and
        // appends this one, so a reattaching view gets exactly one setStep.
        viewCommands.beforeApply(command)
        // With no view attached the method stops here; the queued command is what later delivers
        // the call.
        if (hasNotView()) {
            return
        }
        // Each attached view receives the call directly rather than through the command's apply.
        for (currentView in views) {
            currentView.setStep()
        }
        // Lets the strategy adjust the queue after the call has reached the attached views.
        viewCommands.afterApply(command)
    }

    override fun closeScreen() {
        // This replaces any earlier CloseScreenCommand in the queue, so at most one stays queued.
        val command = CloseScreenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.closeScreen()
        }
        viewCommands.afterApply(command)
    }

    /**
     * SkipStrategy keeps nothing in the queue, so with no view attached this error is never shown.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showUnknownError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * The message is captured in the command, so the strategy hooks see the same command that
     * carries the text.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showError(message)
        }
        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showAuthorizationError()
        }
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showNotFoundError()
        }
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showInternalServerError()
        }
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Loading show and hide are both skipped while detached, so a reattaching view receives
     * neither call.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.hideLoading()
        }
        viewCommands.afterApply(command)
    }

    /**
     * The Bluetooth loading pair follows the same rule as the general loading pair above.
     */
    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.showBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.hideBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    /**
     * The passed Android View and the flag are both stored inside the command object.
     */
    override fun disableButton(view: View, disable: Boolean) {
        val command = DisableButtonCommand(view, disable)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (currentView in views) {
            currentView.disableButton(view, disable)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The name "setStep" and the strategy class tell the queue how to treat this command; apply
     * replays the call onto a view that attaches later.
     */
    inner class SetStepCommand :
        ViewCommand<ScooterRentHelpInstructionView>("setStep", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.setStep()
        }
    }

    /**
     * Queued like SetStepCommand, so a view attaching after the call still receives closeScreen.
     */
    inner class CloseScreenCommand :
        ViewCommand<ScooterRentHelpInstructionView>("closeScreen", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.closeScreen()
        }
    }

    /**
     * Built only to pass through the strategy hooks; SkipStrategy never keeps it for replay.
     */
    inner class ShowNetworkErrorCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showUnknownError()
        }
    }

    /**
     * message is a property, so apply can hand the original argument to the view.
     */
    inner class ShowErrorCommand(val message: String) :
        ViewCommand<ScooterRentHelpInstructionView>("showError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showError(message)
        }
    }

    inner class ShowAuthorizationErrorCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowLoadingCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showLoading()
        }
    }

    inner class HideLoadingCommand :
        ViewCommand<ScooterRentHelpInstructionView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand :
        ViewCommand<ScooterRentHelpInstructionView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand :
        ViewCommand<ScooterRentHelpInstructionView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * The property view is the Android View argument; inside apply the parameter also named view
     * shadows it, so this.view selects the stored one.
     */
    inner class DisableButtonCommand(val view: View, val disable: Boolean) :
        ViewCommand<ScooterRentHelpInstructionView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: ScooterRentHelpInstructionView) {
            view.disableButton(this.view, disable)
        }
    }

}
