/*
 * Queues and forwards every VehicleRentFinishView call for Moxy. Each method wraps its arguments
 * in a ViewCommand and hands it to viewCommands, where the command's strategy decides whether to
 * store it. It then forwards the call to every attached view and reports completion. Commands with
 * AddToEndSingleStrategy or OneExecutionStateStrategy survive while no view is attached and are
 * replayed on attach; SkipStrategy commands are lost then. Every method follows the same
 * beforeApply, view check, dispatch, afterApply order, so a new view method needs both a method
 * here and a matching inner command class.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.VehicleModel

// Moxy finds the view state by this exact class name
class `VehicleRentFinishView$$State` : MvpViewState<VehicleRentFinishView>(),
    VehicleRentFinishView {
    /**
     * Under AddToEndSingleStrategy, queuing a new step removes any earlier SetStepCommand. A view
     * that reattaches after ScooterLocking and then SendingPhotos were set receives only
     * SendingPhotos.
     */
    override fun setStep(step: VehicleRentFinishView.Step) {
        val command =
            SetStepCommand(
                step
            )
        // Queuing comes before the attached-view check, so the step is kept even when no view is
        // attached.
        viewCommands.beforeApply(command)

        // With no view, the method returns before afterApply, and Moxy replays the queued command
        // when a view attaches.
        if (hasNotView()) {
            return
        }

        // Every attached view gets the call directly; views attached later get it from the queue
        // instead.
        for (view in views) {
            view.setStep(step)
        }

        // afterApply lets the strategy drop or keep the command once it has been delivered.
        viewCommands.afterApply(command)
    }

    /**
     * Close is kept in the queue under AddToEndSingleStrategy, so a view that attaches after this
     * call also receives closeScreen.
     */
    override fun closeScreen() {
        val command =
            CloseScreenCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.closeScreen()
        }

        viewCommands.afterApply(command)
    }

    /**
     * If no view is attached, this one-execution request waits in the queue. afterApply removes it
     * once it has run, so each call delivers the photo request only once.
     */
    override fun takeLockPhoto() {
        val command =
            TakeLockPhotoCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.takeLockPhoto()
        }

        viewCommands.afterApply(command)
    }

    /**
     * vehicleType travels inside the command, so a deferred delivery still gets the type given at
     * call time.
     */
    override fun takeGeneralPhoto(vehicleType: VehicleModel.Type) {
        val command =
            TakeGeneralPhotoCommand(
                vehicleType
            )
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.takeGeneralPhoto(vehicleType)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Same one-shot delivery as takeLockPhoto: an error raised while detached appears once on
     * attach.
     */
    override fun showPhotoError() {
        val command =
            ShowPhotoErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showPhotoError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Location errors use the one-shot path too, so a failure reported while detached is shown
     * once when a view attaches.
     */
    override fun showLocationError() {
        val command =
            ShowLocationErrorCommand()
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
     * The BaseView methods from here on build commands with SkipStrategy. beforeApply stores
     * nothing for them, so a call made while no view is attached is discarded rather than
     * replayed.
     */
    override fun showNetworkError() {
        val command =
            ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command =
            ShowUnknownErrorCommand()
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
     * The message text is passed unchanged to each attached view.
     */
    override fun showError(message: String) {
        val command =
            ShowErrorCommand(
                message
            )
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
     * Authorization errors follow the skip path as well; nothing is remembered for a view that
     * attaches later.
     */
    override fun showAuthorizationError() {
        val command =
            ShowAuthorizationErrorCommand()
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
     * Loading toggles are skipped too, so a view attached after showLoading gets no pending
     * loading state from this queue.
     */
    override fun showLoading() {
        val command =
            ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Bluetooth loading has its own show and hide pair, separate from showLoading and hideLoading,
     * and both are dropped when no view is attached.
     */
    override fun showBluetoothLoading() {
        val command =
            ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The button reference and flag are passed through as given. Under SkipStrategy the command is
     * not queued, so nothing applies it again later.
     */
    override fun disableButton(button: View, disabled: Boolean) {
        val command =
            DisableButtonCommand(
                button,
                disabled
            )
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.disableButton(button, disabled)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Each inner class captures the arguments of one call. The tag string and strategy class given
     * to ViewCommand decide how the queue treats it, and apply repeats the call on a view.
     */
    inner class DisableButtonCommand(@JvmField val arg0: View, @JvmField val arg1: Boolean) :
        ViewCommand<VehicleRentFinishView>(
            "disableButton",
            SkipStrategy::class.java
        ) {
        override fun apply(view: VehicleRentFinishView) {
            view.disableButton(arg0, arg1)
        }
    }

    /**
     * Hide commands carry no arguments, so apply only needs the target view.
     */
    inner class HideBluetoothLoadingCommand :
        ViewCommand<VehicleRentFinishView>(
            "hideBluetoothLoading",
            SkipStrategy::class.java
        ) {
        override fun apply(view: VehicleRentFinishView) {
            view.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand :
        ViewCommand<VehicleRentFinishView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<VehicleRentFinishView>(
        "hideLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: VehicleRentFinishView) {
            view.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<VehicleRentFinishView>(
        "showLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: VehicleRentFinishView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand :
        ViewCommand<VehicleRentFinishView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand :
        ViewCommand<VehicleRentFinishView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand :
        ViewCommand<VehicleRentFinishView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand :
        ViewCommand<VehicleRentFinishView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowErrorCommand(@JvmField val arg0: String) :
        ViewCommand<VehicleRentFinishView>("showError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showError(arg0)
        }
    }

    inner class ShowUnknownErrorCommand :
        ViewCommand<VehicleRentFinishView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand :
        ViewCommand<VehicleRentFinishView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.showNetworkError()
        }
    }

    /**
     * These four commands use OneExecutionStateStrategy, matching the per-method annotations on
     * the view interface.
     */
    inner class ShowLocationErrorCommand : ViewCommand<VehicleRentFinishView>(
        "showLocationError",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: VehicleRentFinishView) {
            view.showLocationError()
        }
    }

    inner class ShowPhotoErrorCommand : ViewCommand<VehicleRentFinishView>(
        "showPhotoError",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: VehicleRentFinishView) {
            view.showPhotoError()
        }
    }

    /**
     * arg0 is marked JvmField, so it is exposed as a plain Java field rather than through a
     * getter.
     */
    inner class TakeGeneralPhotoCommand(@JvmField val arg0: VehicleModel.Type) :
        ViewCommand<VehicleRentFinishView>(
            "takeGeneralPhoto",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: VehicleRentFinishView) {
            view.takeGeneralPhoto(arg0)
        }
    }

    inner class TakeLockPhotoCommand : ViewCommand<VehicleRentFinishView>(
        "takeLockPhoto",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: VehicleRentFinishView) {
            view.takeLockPhoto()
        }
    }

    /**
     * AddToEndSingleStrategy keeps only the newest CloseScreenCommand in the queue.
     */
    inner class CloseScreenCommand :
        ViewCommand<VehicleRentFinishView>("closeScreen", AddToEndSingleStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.closeScreen()
        }
    }

    /**
     * apply reads arg0 when Moxy replays the stored step to a newly attached view.
     */
    inner class SetStepCommand(@JvmField val arg0: VehicleRentFinishView.Step) :
        ViewCommand<VehicleRentFinishView>("setStep", AddToEndSingleStrategy::class.java) {
        override fun apply(view: VehicleRentFinishView) {
            view.setStep(arg0)
        }
    }

}
