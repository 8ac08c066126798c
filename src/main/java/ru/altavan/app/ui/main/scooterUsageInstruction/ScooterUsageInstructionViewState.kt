/*
 * Stands between a presenter and its instruction screens: each view method wraps its arguments in
 * a command object, lets the command queue apply its strategy, then forwards the call to every
 * attached view. The setStep and closeScreen commands use AddToEndSingleStrategy, so the queue
 * keeps the latest one of each and replays it to a view that attaches later. The error, loading
 * and disableButton commands use SkipStrategy, so they reach only views attached at call time and
 * are never replayed. beforeApply runs before the attached check so that queued commands exist
 * even when no view is attached.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

/**
 * Implements the view interface itself, so the presenter calls it exactly like a screen; views and
 * viewCommands come from MvpViewState and hold the attached screens and the replay queue.
 */
class `ScooterUsageInstructionView$$State` : MvpViewState<ScooterUsageInstructionView>(), ScooterUsageInstructionView {

    /**
     * With no view attached, setStep(Preparation) then setStep(Acceleration) leaves one
     * SetStepCommand holding Acceleration in the queue, and a view attaching afterwards sees only
     * Acceleration.
     */
    override fun setStep(step: ScooterUsageInstructionView.InstructionStep) {
        SetStepCommand(step).apply {
            viewCommands.beforeApply(this)
            // This return leaves setStep itself, not only the apply block, so afterApply is
            // skipped when nothing is attached.
            if (hasNotView()) return
            // Each attached view gets the call directly here; the command's own apply is used only
            // when the queue replays it.
            views.forEach { it.setStep(step) }
            viewCommands.afterApply(this)
        }
    }

    /**
     * Because closeScreen is kept in the queue, a view that reattaches after this call is told to
     * close again.
     */
    override fun closeScreen() {
        CloseScreenCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.closeScreen() }
            viewCommands.afterApply(this)
        }
    }

    /**
     * Skip commands are not stored by beforeApply, so an error raised while no view is attached is
     * dropped rather than shown later.
     */
    override fun showNetworkError() {
        ShowNetworkErrorCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showNetworkError() }
            viewCommands.afterApply(this)
        }
    }

    override fun showUnknownError() {
        ShowUnknownErrorCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showUnknownError() }
            viewCommands.afterApply(this)
        }
    }

    /**
     * The message is captured in the command but, with SkipStrategy, is only used for this one
     * dispatch.
     */
    override fun showError(message: String) {
        ShowErrorCommand(message).apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showError(message) }
            viewCommands.afterApply(this)
        }
    }

    override fun showAuthorizationError() {
        ShowAuthorizationErrorCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showAuthorizationError() }
            viewCommands.afterApply(this)
        }
    }

    override fun showNotFoundError() {
        ShowNotFoundErrorCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showNotFoundError() }
            viewCommands.afterApply(this)
        }
    }

    override fun showInternalServerError() {
        ShowInternalServerErrorCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showInternalServerError() }
            viewCommands.afterApply(this)
        }
    }

    override fun showBadGatewayError() {
        ShowBadGatewayErrorCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showBadGatewayError() }
            viewCommands.afterApply(this)
        }
    }

    /**
     * Show and hide loading are both skipped, so a view attaching between the two calls receives
     * neither of them.
     */
    override fun showLoading() {
        ShowLoadingCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showLoading() }
            viewCommands.afterApply(this)
        }
    }

    override fun hideLoading() {
        HideLoadingCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.hideLoading() }
            viewCommands.afterApply(this)
        }
    }

    /**
     * Bluetooth loading is a separate pair from showLoading and hideLoading, and it has the same
     * no-replay behaviour.
     */
    override fun showBluetoothLoading() {
        ShowBluetoothLoadingCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.showBluetoothLoading() }
            viewCommands.afterApply(this)
        }
    }

    override fun hideBluetoothLoading() {
        HideBluetoothLoadingCommand().apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.hideBluetoothLoading() }
            viewCommands.afterApply(this)
        }
    }

    /**
     * The View reference and enabled flag are passed through as given; since the command is not
     * queued, the View is not held after this call returns.
     */
    override fun disableButton(view: View, enabled: Boolean) {
        DisableButtonCommand(view, enabled).apply {
            viewCommands.beforeApply(this)
            if (hasNotView()) return
            views.forEach { it.disableButton(view, enabled) }
            viewCommands.afterApply(this)
        }
    }

    /**
     * Each command carries its call's arguments, a tag naming the method, and the strategy class
     * the queue consults; apply replays the call on one view.
     */
    inner class DisableButtonCommand(val view: View, val enabled: Boolean) : ViewCommand<ScooterUsageInstructionView>("disableButton", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.disableButton(view,enabled)
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<ScooterUsageInstructionView>("hideBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<ScooterUsageInstructionView>("showBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<ScooterUsageInstructionView>("hideLoading", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<ScooterUsageInstructionView>("showLoading", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<ScooterUsageInstructionView>("showBadGatewayError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<ScooterUsageInstructionView>("showInternalServerError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<ScooterUsageInstructionView>("showNotFoundError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<ScooterUsageInstructionView>("showAuthorizationError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showAuthorizationError()
        }
    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<ScooterUsageInstructionView>("showError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<ScooterUsageInstructionView>("showUnknownError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<ScooterUsageInstructionView>("showNetworkError", SkipStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.showNetworkError()
        }
    }

    /**
     * This and SetStepCommand are the only commands here built with AddToEndSingleStrategy,
     * matching the interface-level annotation.
     */
    inner class CloseScreenCommand : ViewCommand<ScooterUsageInstructionView>("closeScreen", AddToEndSingleStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.closeScreen()
        }
    }

    /**
     * Holds the step chosen at call time, so a replay restores that exact step rather than reading
     * any later presenter state.
     */
    inner class SetStepCommand(val step: ScooterUsageInstructionView.InstructionStep) : ViewCommand<ScooterUsageInstructionView>("setStep", AddToEndSingleStrategy::class.java) {

        override fun apply(instructionView: ScooterUsageInstructionView) {
            instructionView.setStep(step)
        }
    }

}
