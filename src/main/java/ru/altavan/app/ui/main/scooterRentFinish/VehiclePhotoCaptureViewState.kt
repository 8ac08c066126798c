/*
 * Buffers and relays view calls for the photo-capture screen. Each override wraps its arguments in
 * a command, lets viewCommands apply that command's strategy to the queue, calls the method on
 * every attached view, then reports completion with afterApply. When no view is attached the
 * method returns after beforeApply, so only commands that the strategy kept in the queue reach a
 * view later. setState and finishVehiclePhotoCapturing use AddToEndSingleStrategy and survive
 * detachment, while the error, loading and button commands use SkipStrategy and are lost if no
 * view is attached.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.net.Uri
import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

class `VehiclePhotoCaptureView$$State` : MvpViewState<VehiclePhotoCaptureView>(), VehiclePhotoCaptureView {
    /**
     * Reached from the presenter's mCurrentState setter through viewState. Example:
     * setState(ConfirmPhoto) while the screen is detached removes an earlier queued
     * SetStateCommand such as TakeScooterLockPhoto and queues the new one, so a reattaching view
     * is shown ConfirmPhoto only.
     */
    override fun setState(state: VehiclePhotoCaptureView.State) {
        val command = SetStateCommand(state)
        viewCommands.beforeApply(command)
        // Returning here also skips afterApply; the queued command is delivered when a view
        // attaches.
        if (hasNotView()) return
        // Every attached view receives the call, not only the most recent one.
        for (view in views) {
            view.setState(state)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Queued the same way as setState but as a different command class, so a pending setState is
     * kept alongside it, and a second finish call with another uri replaces the first.
     */
    override fun finishVehiclePhotoCapturing(vehiclePhotoUri: Uri) {
        val command = FinishVehiclePhotoCapturingCommand(vehiclePhotoUri)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.finishVehiclePhotoCapturing(vehiclePhotoUri)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The methods from here down are inherited through BaseView rather than declared in
     * VehiclePhotoCaptureView, and all of them follow the same pattern with SkipStrategy commands.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showUnknownError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * The message is captured in the command, but SkipStrategy does not keep the command, so a
     * message sent while detached is never shown.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAuthorizationError()
        }
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showInternalServerError()
        }
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * showLoading and hideLoading are separate SkipStrategy commands, so a hide sent while
     * detached is dropped and nothing here restores the loading state on reattach.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.hideLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.hideBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    /**
     * buttonView and enabled are forwarded unchanged to every attached view; this class does not
     * interpret them.
     */
    override fun disableButton(buttonView: View, enabled: Boolean) {
        val command = DisableButtonCommand(buttonView, enabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.disableButton(buttonView, enabled)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Holds a reference to the View it targets. SkipStrategy does not store the command, so that
     * reference lasts only for the call.
     */
    inner class DisableButtonCommand(val buttonView: View, val enabled: Boolean) : ViewCommand<VehiclePhotoCaptureView>("disableButton", SkipStrategy::class.java) {

        /**
         * The queue invokes apply only when it replays a command; the overrides above call the
         * view directly and never go through it.
         */
        override fun apply(view: VehiclePhotoCaptureView) {
            view.disableButton(buttonView, enabled)
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<VehiclePhotoCaptureView>("hideBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<VehiclePhotoCaptureView>("showBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<VehiclePhotoCaptureView>("hideLoading", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<VehiclePhotoCaptureView>("showLoading", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<VehiclePhotoCaptureView>("showBadGatewayError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<VehiclePhotoCaptureView>("showInternalServerError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<VehiclePhotoCaptureView>("showNotFoundError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<VehiclePhotoCaptureView>("showAuthorizationError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showAuthorizationError()
        }
    }

    /**
     * These are inner classes, so each command holds a reference to this ViewState instance as
     * well as its own fields.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<VehiclePhotoCaptureView>("showError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<VehiclePhotoCaptureView>("showUnknownError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<VehiclePhotoCaptureView>("showNetworkError", SkipStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.showNetworkError()
        }
    }

    /**
     * AddToEndSingleStrategy removes a queued command of this same class before adding the new
     * one, so at most one pending finish call, carrying the latest uri, is kept.
     */
    inner class FinishVehiclePhotoCapturingCommand(val vehiclePhotoUri: Uri) : ViewCommand<VehiclePhotoCaptureView>("finishVehiclePhotoCapturing", AddToEndSingleStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.finishVehiclePhotoCapturing(vehiclePhotoUri)
        }
    }

    /**
     * The queue replays this command to a newly attached view, which is how the screen gets back
     * its last state after being recreated.
     */
    inner class SetStateCommand(val state: VehiclePhotoCaptureView.State) : ViewCommand<VehiclePhotoCaptureView>("setState", AddToEndSingleStrategy::class.java) {

        override fun apply(view: VehiclePhotoCaptureView) {
            view.setState(state)
        }
    }
}
