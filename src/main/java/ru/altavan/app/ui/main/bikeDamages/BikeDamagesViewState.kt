/*
 * Implements the view interface as a Moxy view state, which the presenter calls in place of the
 * real view. Each method wraps its arguments in a ViewCommand and lets the command queue apply
 * that command's strategy. It then forwards the call to every attached view and reports the
 * command as applied. Commands still in the queue are replayed through apply() when a view
 * attaches, and that is how a recreated screen gets its state back. AddToEndSingle keeps the
 * latest call per command, OneExecution keeps a call only until it reaches a view, and Skip keeps
 * nothing.
 */
package ru.altavan.app.ui.main.bikeDamages

import android.net.Uri
import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.BikeDamageResponse
import ru.altavan.app.data.api.model.ScooterDamageResponse
import ru.altavan.app.data.api.model.VehicleModel

/**
 * Has no state of its own beyond the inherited viewCommands queue and views set. Every override
 * follows the same four steps, so a new interface method needs a matching command class and an
 * override written the same way.
 */
class `BikeDamagesView$$State` : MvpViewState<BikeDamagesView>(), BikeDamagesView {
    /**
     * Captures the argument so the call can be replayed later. AddToEndSingleStrategy removes any
     * earlier command of this class before queuing this one, so setVehicleNumber("A") followed by
     * ("B") while detached replays only "B".
     */
    inner class SetVehicleNumberCommand(val vehicleNumber: String) : ViewCommand<BikeDamagesView>("setVehicleNumber", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.setVehicleNumber(vehicleNumber)
        }
    }

    override fun setVehicleNumber(vehicleNumber: String) {
        val command = SetVehicleNumberCommand(vehicleNumber)
        // beforeApply runs the strategy on the queue first, so the command is recorded even when
        // no view is attached.
        viewCommands.beforeApply(command)

        // With no attached view the method returns here and never reaches afterApply. The queued
        // command waits for the next attach.
        if (hasNotView()) return

        // Attached views get the call directly, not through the command's apply(), so delivery
        // happens exactly once per view for this call.
        for (view in views) view.setVehicleNumber(vehicleNumber)

        // afterApply lets the strategy act after delivery. For AddToEndSingle the command stays
        // queued for later attaches.
        viewCommands.afterApply(command)
    }

    inner class ShowBikeAddressCommand(val bikeAddress: String) : ViewCommand<BikeDamagesView>("showBikeAddress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.showBikeAddress(bikeAddress)
        }
    }

    override fun showBikeAddress(bikeAddress: String) {
        val command = ShowBikeAddressCommand(bikeAddress)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.showBikeAddress(bikeAddress)

        viewCommands.afterApply(command)
    }

    inner class BlockDamagesUiCommand(val block: Boolean) : ViewCommand<BikeDamagesView>("blockDamagesUi", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.blockDamagesUi(block)
        }
    }

    override fun blockDamagesUi(block: Boolean) {
        val command = BlockDamagesUiCommand(block)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.blockDamagesUi(block)

        viewCommands.afterApply(command)
    }

    /**
     * Stores the list reference it was given. A replayed setupPhoto therefore hands the view
     * whatever that list holds at replay time, including changes made to it after the original
     * call.
     */
    inner class SetupPhotoCommand(val damagePhotosUri: MutableList<Uri>) : ViewCommand<BikeDamagesView>("setupPhoto", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.setupPhoto(damagePhotosUri)
        }
    }

    override fun setupPhoto(damagePhotosUri: MutableList<Uri>) {
        val command = SetupPhotoCommand(damagePhotosUri)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.setupPhoto(damagePhotosUri)

        viewCommands.afterApply(command)
    }

    /**
     * Takes no arguments. Under AddToEndSingle only one pending onPhotoAdded is kept, so two
     * additions made while no view is attached replay as a single call.
     */
    inner class OnPhotoAddedCommand : ViewCommand<BikeDamagesView>("onPhotoAdded", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.onPhotoAdded()
        }
    }

    override fun onPhotoAdded() {
        val command = OnPhotoAddedCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.onPhotoAdded()

        viewCommands.afterApply(command)
    }

    /**
     * Only the most recent position survives in the queue: removals at 2 and then at 0 while
     * detached replay only onPhotoRemoved(0).
     */
    inner class OnPhotoRemovedCommand(val position: Int) : ViewCommand<BikeDamagesView>("onPhotoRemoved", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.onPhotoRemoved(position)
        }
    }

    override fun onPhotoRemoved(position: Int) {
        val command = OnPhotoRemovedCommand(position)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.onPhotoRemoved(position)

        viewCommands.afterApply(command)
    }

    /**
     * The bike and scooter selectors are separate command classes, so the queue can hold the
     * latest of each at the same time. setupVehicleType is kept independently of both.
     */
    inner class SetupBikeDamagesSelectorCommand(val availableDamages: List<BikeDamageResponse>) : ViewCommand<BikeDamagesView>("setupBikeDamagesSelector", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.setupBikeDamagesSelector(availableDamages)
        }
    }

    override fun setupBikeDamagesSelector(availableDamages: List<BikeDamageResponse>) {
        val command = SetupBikeDamagesSelectorCommand(availableDamages)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.setupBikeDamagesSelector(availableDamages)

        viewCommands.afterApply(command)
    }

    inner class SetupScooterDamagesSelectorCommand(val availableDamages: List<ScooterDamageResponse>) : ViewCommand<BikeDamagesView>("setupScooterDamagesSelector", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.setupScooterDamagesSelector(availableDamages)
        }
    }

    override fun setupScooterDamagesSelector(availableDamages: List<ScooterDamageResponse>) {
        val command = SetupScooterDamagesSelectorCommand(availableDamages)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.setupScooterDamagesSelector(availableDamages)

        viewCommands.afterApply(command)
    }

    inner class EnableSendButtonCommand(val enable: Boolean) : ViewCommand<BikeDamagesView>("enableSendButton", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.enableSendButton(enable)
        }
    }

    override fun enableSendButton(enable: Boolean) {
        val command = EnableSendButtonCommand(enable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.enableSendButton(enable)

        viewCommands.afterApply(command)
    }

    /**
     * Exit is queued with AddToEndSingleStrategy like the setup commands. It stays in the queue
     * after delivery, so a view that attaches later also receives exit().
     */
    inner class ExitCommand : ViewCommand<BikeDamagesView>("exit", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.exit()
        }
    }

    override fun exit() {
        val command = ExitCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.exit()

        viewCommands.afterApply(command)
    }

    inner class SetupVehicleTypeCommand(val vehicleType : VehicleModel.Type) : ViewCommand<BikeDamagesView>("setupVehicleType", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.setupVehicleType(vehicleType)
        }
    }

    override fun setupVehicleType(vehicleType: VehicleModel.Type) {
        val command = SetupVehicleTypeCommand(vehicleType)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.setupVehicleType(vehicleType)

        viewCommands.afterApply(command)
    }

    /**
     * Uses OneExecutionStateStrategy, matching the interface annotation. afterApply removes the
     * command once a view has received it, and while no view is attached it is held until the
     * first attach delivers it.
     */
    inner class ShowBikeNumberErrorCommand : ViewCommand<BikeDamagesView>("showBikeNumberError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.showBikeNumberError()
        }
    }

    override fun showBikeNumberError() {
        val command = ShowBikeNumberErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.showBikeNumberError()

        viewCommands.afterApply(command)
    }

    /**
     * This command and the error, loading and button commands after it implement BaseView methods
     * with SkipStrategy. Nothing is queued, so a call made while no view is attached is lost and
     * is never replayed on attach.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<BikeDamagesView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.showNetworkError()
        }
    }

    /**
     * Under SkipStrategy, beforeApply leaves the queue unchanged, so the early return after
     * hasNotView simply discards the call.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.showNetworkError()

        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<BikeDamagesView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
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
     * The message string is passed through unchanged, and only views attached at the moment of the
     * call display it.
     */
    inner class ShowErrorCommand(val error: String) : ViewCommand<BikeDamagesView>("showError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.showError(error)
        }
    }

    override fun showError(error: String) {
        val command = ShowErrorCommand(error)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.showError(error)

        viewCommands.afterApply(command)
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<BikeDamagesView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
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

    inner class ShowNotFoundErrorCommand : ViewCommand<BikeDamagesView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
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

    inner class ShowInternalServerErrorCommand : ViewCommand<BikeDamagesView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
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

    inner class ShowBadGatewayErrorCommand : ViewCommand<BikeDamagesView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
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
     * showLoading and hideLoading are not queued. A view that attaches between the two calls is
     * never told to show the loader and only receives the later hide.
     */
    inner class ShowLoadingCommand : ViewCommand<BikeDamagesView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.showLoading()
        }
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.showLoading()

        viewCommands.afterApply(command)
    }

    inner class HideLoadingCommand : ViewCommand<BikeDamagesView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.hideLoading()
        }
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.hideLoading()

        viewCommands.afterApply(command)
    }

    /**
     * Behaves like the loading pair: a view that attaches after showBluetoothLoading misses it and
     * only sees a later hideBluetoothLoading.
     */
    inner class ShowBluetoothLoadingCommand : ViewCommand<BikeDamagesView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.showBluetoothLoading()
        }
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.showBluetoothLoading()

        viewCommands.afterApply(command)
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<BikeDamagesView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.hideBluetoothLoading()
        }
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.hideBluetoothLoading()

        viewCommands.afterApply(command)
    }

    /**
     * Holds a reference to an Android View only while the call is forwarded. SkipStrategy keeps
     * the command out of the queue, so the reference does not outlive the call.
     */
    inner class DisableButtonCommand(val targetView: View, val disabled: Boolean) : ViewCommand<BikeDamagesView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: BikeDamagesView) {
            view.disableButton(targetView, disabled)
        }
    }

    override fun disableButton(targetView: View, disabled: Boolean) {
        val command = DisableButtonCommand(targetView, disabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) view.disableButton(targetView, disabled)

        viewCommands.afterApply(command)
    }
}
