/*
 * Buffers calls from a presenter and forwards them to every attached EnterVehicleNumberView. Each
 * override wraps its arguments in a ViewCommand and hands it to viewCommands.beforeApply, so the
 * command's strategy can queue or replace it. It then returns early when no view is attached;
 * otherwise it calls the same method on each view, and afterApply lets the strategy drop or keep
 * the command. The inner command classes carry the arguments and a strategy, and their apply
 * replays the call when Moxy restores a view. Commands built with SkipStrategy are never queued,
 * so calls made with no view attached are lost.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel

// Moxy locates the view state class by this name
class `EnterVehicleNumberView$$State` : MvpViewState<EnterVehicleNumberView>(), EnterVehicleNumberView {

    /**
     * AddToEndSingleStrategy removes any queued command of this kind before adding the new one, so
     * a view attached later receives only the newest type.
     */
    override fun setupVehicleType(type: VehicleModel.Type) {
        val setupVehicleTypeCommand = SetupVehicleTypeCommand(type)
        // beforeApply must run before the hasNotView check; otherwise a call made while the screen
        // is detached would never reach the queue.
        viewCommands.beforeApply(setupVehicleTypeCommand)

        // With no view attached the method stops here, and the command already in the queue is
        // applied once a view attaches.
        if (hasNotView()) {
            return
        }

        // views can hold more than one view, and each of them receives the same type value.
        views.forEach { it.setupVehicleType(type) }

        // afterApply lets the strategy decide whether the command stays; with this strategy it
        // stays queued for later reattachments.
        viewCommands.afterApply(setupVehicleTypeCommand)
    }

    /**
     * One-shot path: if no view is attached, a call such as setVehicleCode("123") is queued,
     * applied on attach, and then removed.
     */
    override fun setVehicleCode(vehicleNumber: String) {
        val setVehicleCodeCommand = SetVehicleCodeCommand(vehicleNumber)
        viewCommands.beforeApply(setVehicleCodeCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.setVehicleCode(vehicleNumber) }

        // For the one-shot strategy, afterApply removes the command, so neither the same view nor
        // a new one sees it replayed.
        viewCommands.afterApply(setVehicleCodeCommand)
    }

    /**
     * Takes no arguments; the command class alone determines which view method apply calls.
     */
    override fun showDebtFoundDialog() {
        val showDebtFoundDialogCommand = ShowDebtFoundDialogCommand()
        viewCommands.beforeApply(showDebtFoundDialogCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showDebtFoundDialog() }

        viewCommands.afterApply(showDebtFoundDialogCommand)
    }

    /**
     * Each one-shot call adds its own command, so two calls made while detached leave two commands
     * and the view receives the event twice.
     */
    override fun showDepositNotEnoughDialog() {
        val showDepositNotEnoughDialogCommand = ShowDepositNotEnoughDialogCommand()
        viewCommands.beforeApply(showDepositNotEnoughDialogCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showDepositNotEnoughDialog() }

        viewCommands.afterApply(showDepositNotEnoughDialogCommand)
    }

    /**
     * The Int is captured in the command at call time, so a delayed delivery passes that value,
     * not a newer one.
     */
    override fun writeBluetoothTokenHash(bluetoothTokenHash: Int) {
        val writeBluetoothTokenHashCommand = WriteBluetoothTokenHashCommand(bluetoothTokenHash)
        viewCommands.beforeApply(writeBluetoothTokenHashCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.writeBluetoothTokenHash(bluetoothTokenHash) }

        viewCommands.afterApply(writeBluetoothTokenHashCommand)
    }

    /**
     * The command is queued while detached and delivered exactly once, after a view attaches.
     */
    override fun showCantOpenLockWarning() {
        val showCantOpenLockWarningCommand = ShowCantOpenLockWarningCommand()
        viewCommands.beforeApply(showCantOpenLockWarningCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showCantOpenLockWarning() }

        viewCommands.afterApply(showCantOpenLockWarningCommand)
    }

    /**
     * finish passes through the queue like any other one-shot command, so a call made while
     * detached takes effect when a view next attaches.
     */
    override fun finish() {
        val finishCommand = FinishCommand()
        viewCommands.beforeApply(finishCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.finish() }

        viewCommands.afterApply(finishCommand)
    }

    /**
     * Show and hide are separate one-shot commands, so they keep their call order in the queue.
     */
    override fun showNinebotVideoInstruction() {
        val showNinebotVideoInstructionCommand = ShowNinebotVideoInstructionCommand()
        viewCommands.beforeApply(showNinebotVideoInstructionCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showNinebotVideoInstruction() }

        viewCommands.afterApply(showNinebotVideoInstructionCommand)
    }

    /**
     * A hide does not cancel a pending show: show then hide made while detached are both applied,
     * in that order.
     */
    override fun hideNinebotVideoInstruction() {
        val hideNinebotVideoInstructionCommand = HideNinebotVideoInstructionCommand()
        viewCommands.beforeApply(hideNinebotVideoInstructionCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.hideNinebotVideoInstruction() }

        viewCommands.afterApply(hideNinebotVideoInstructionCommand)
    }

    /**
     * depositId is stored in the command and passed unchanged to every attached view.
     */
    override fun showDepositUpgradeDialog(depositId: String) {
        val showDepositUpgradeDialogCommand = ShowDepositUpgradeDialogCommand(depositId)
        viewCommands.beforeApply(showDepositUpgradeDialogCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showDepositUpgradeDialog(depositId) }

        viewCommands.afterApply(showDepositUpgradeDialogCommand)
    }

    /**
     * needShow goes into a replaceable command: calls with true, true, false leave only the false
     * command for reattaching views.
     */
    override fun showBluetoothConnectionProgress(needShow: Boolean) {
        val showBluetoothConnectionProgressCommand = ShowBluetoothConnectionProgressCommand(needShow)
        viewCommands.beforeApply(showBluetoothConnectionProgressCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showBluetoothConnectionProgress(needShow) }

        viewCommands.afterApply(showBluetoothConnectionProgressCommand)
    }

    /**
     * All six arguments are captured together, so a delivery after attach passes exactly the
     * combination given here.
     */
    override fun showPowerReserve(charge: ChargeResponse,
                                  needShowPowerReserveInKm: Boolean,
                                  maxChargePercentage: Int,
                                  greenPercentage: Int,
                                  yellowPercentage: Int,
                                  fbCharge: Boolean) {
        val showPowerReserveCommand = ShowPowerReserveCommand(charge, needShowPowerReserveInKm, maxChargePercentage, greenPercentage, yellowPercentage, fbCharge)
        viewCommands.beforeApply(showPowerReserveCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showPowerReserve(charge, needShowPowerReserveInKm, maxChargePercentage, greenPercentage, yellowPercentage, fbCharge) }

        viewCommands.afterApply(showPowerReserveCommand)
    }

    /**
     * The hide command does not remove a queued ShowPowerReserveCommand; if both are pending, both
     * run in call order.
     */
    override fun hidePowerReserve() {
        val hidePowerReserveCommand = HidePowerReserveCommand()
        viewCommands.beforeApply(hidePowerReserveCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.hidePowerReserve() }

        viewCommands.afterApply(hidePowerReserveCommand)
    }

    /**
     * No arguments are passed, and the one-shot strategy means the alert is not repeated on
     * reattachment.
     */
    override fun showNeedFullRegistrationAlert() {
        val showNeedFullRegistrationAlertCommand = ShowNeedFullRegistrationAlertCommand()
        viewCommands.beforeApply(showNeedFullRegistrationAlertCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showNeedFullRegistrationAlert() }

        viewCommands.afterApply(showNeedFullRegistrationAlertCommand)
    }

    /**
     * The latest flag wins: earlier queued commands of this kind are replaced, so a view attached
     * later reads only the last value.
     */
    override fun unlockButtonEnabled(enable: Boolean) {
        val unlockButtonEnableCommand = UnlockButtonEnabledCommand(enable)
        viewCommands.beforeApply(unlockButtonEnableCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.unlockButtonEnabled(enable) }

        viewCommands.afterApply(unlockButtonEnableCommand)
    }

    /**
     * Latitude, longitude and message are captured as given, with no range check, and handed on
     * unchanged.
     */
    override fun showRedirectToNearestVehicle(latitude: Double, longitude: Double, message: String) {
        val showRedirectToNearestVehicleCommand = ShowRedirectToNearestVehicleCommand(latitude, longitude, message)
        viewCommands.beforeApply(showRedirectToNearestVehicleCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showRedirectToNearestVehicle(latitude, longitude, message) }

        viewCommands.afterApply(showRedirectToNearestVehicleCommand)
    }

    /**
     * The command is one-shot, so a view recreated after delivery does not receive it again.
     */
    override fun prepareBluetooth() {
        val prepareBluetoothCommand = PrepareBluetoothCommand()
        viewCommands.beforeApply(prepareBluetoothCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.prepareBluetooth() }

        viewCommands.afterApply(prepareBluetoothCommand)
    }

    /**
     * The command is queued when no view is attached and discarded after its first delivery.
     */
    override fun showOfoBleError() {
        val showOfoBleErrorCommand = ShowOfoBleErrorCommand()
        viewCommands.beforeApply(showOfoBleErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showOfoBleError() }

        viewCommands.afterApply(showOfoBleErrorCommand)
    }

    /**
     * This follows the same one-shot path as the other error events of this screen.
     */
    override fun showLocationError() {
        val showLocationErrorCommand = ShowLocationErrorCommand()
        viewCommands.beforeApply(showLocationErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showLocationError() }

        viewCommands.afterApply(showLocationErrorCommand)
    }

    /**
     * rate may be null; the null is stored in the command and passed to each view as it is.
     */
    override fun detailsVehicle(rate: RatesResponse?) {
        val detailsVehicleCommand = DetailsVehicleCommand(rate)
        viewCommands.beforeApply(detailsVehicleCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.detailsVehicle(rate) }

        viewCommands.afterApply(detailsVehicleCommand)
    }

    /**
     * The visibility flag uses the one-shot strategy, so unlike unlockButtonEnabled it is not
     * replayed to a view that reattaches.
     */
    override fun changeVisibilityRate(visibility: Boolean) {
        val changeVisibilityRateCommand = ChangeVisibilityRateCommand(visibility)
        viewCommands.beforeApply(changeVisibilityRateCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.changeVisibilityRate(visibility) }

        viewCommands.afterApply(changeVisibilityRateCommand)
    }

    /**
     * This is a one-shot event with no arguments, delivered once even if several views are
     * attached at the moment of the call.
     */
    override fun showNeedReplenishAccount() {
        val showNeedReplenishAccountCommand = ShowNeedReplenishAccountCommand()
        viewCommands.beforeApply(showNeedReplenishAccountCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showNeedReplenishAccount() }

        viewCommands.afterApply(showNeedReplenishAccountCommand)
    }

    /**
     * The error text is carried unchanged; if no view is attached, it waits in the queue until one
     * attaches.
     */
    override fun showServerError(error: String) {
        val showServerErrorCommand = ShowServerErrorCommand(error)
        viewCommands.beforeApply(showServerErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showServerError(error) }

        viewCommands.afterApply(showServerErrorCommand)
    }

    /**
     * Declared by BaseView; its command uses SkipStrategy, so beforeApply stores nothing and a
     * call made while detached is dropped.
     */
    override fun showNetworkError() {
        val showNetworkErrorCommand = ShowNetworkErrorCommand()
        viewCommands.beforeApply(showNetworkErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showNetworkError() }

        viewCommands.afterApply(showNetworkErrorCommand)
    }

    /**
     * Skip path: nothing is queued, so only the views attached at this moment see the call.
     */
    override fun showUnknownError() {
        val showUnknownErrorCommand = ShowUnknownErrorCommand()
        viewCommands.beforeApply(showUnknownErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showUnknownError() }

        viewCommands.afterApply(showUnknownErrorCommand)
    }

    /**
     * The message reaches only views attached now; a view that attaches later never receives it.
     */
    override fun showError(error: String) {
        val showErrorCommand = ShowErrorCommand(error)
        viewCommands.beforeApply(showErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showError(error) }

        viewCommands.afterApply(showErrorCommand)
    }

    /**
     * The command is skipped when no view is attached, unlike showServerError, which is queued.
     */
    override fun showAuthorizationError() {
        val showAuthorizationErrorCommand = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(showAuthorizationErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showAuthorizationError() }

        viewCommands.afterApply(showAuthorizationErrorCommand)
    }

    /**
     * Under SkipStrategy both beforeApply and afterApply leave the queue untouched.
     */
    override fun showNotFoundError() {
        val showNotFoundErrorCommand = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(showNotFoundErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showNotFoundError() }

        viewCommands.afterApply(showNotFoundErrorCommand)
    }

    /**
     * Same skip behaviour as the other BaseView error calls: it is delivered now or not at all.
     */
    override fun showInternalServerError() {
        val showInternalServerErrorCommand = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(showInternalServerErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showInternalServerError() }

        viewCommands.afterApply(showInternalServerErrorCommand)
    }

    /**
     * No arguments are passed, and the call is lost if the screen is detached when it happens.
     */
    override fun showBadGatewayError() {
        val showBadGatewayErrorCommand = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(showBadGatewayErrorCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showBadGatewayError() }

        viewCommands.afterApply(showBadGatewayErrorCommand)
    }

    /**
     * showLoading and hideLoading are both skipped while detached, so a view that attaches later
     * is not told about a loading state set in between.
     */
    override fun showLoading() {
        val showLoadingCommand = ShowLoadingCommand()
        viewCommands.beforeApply(showLoadingCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showLoading() }

        viewCommands.afterApply(showLoadingCommand)
    }

    /**
     * A hide made while detached is dropped, so a view attached during loading does not receive
     * it.
     */
    override fun hideLoading() {
        val hideLoadingCommand = HideLoadingCommand()
        viewCommands.beforeApply(hideLoadingCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.hideLoading() }

        viewCommands.afterApply(hideLoadingCommand)
    }

    /**
     * Skipped like showLoading; it is a separate command, so the two indicators are driven
     * independently.
     */
    override fun showBluetoothLoading() {
        val showBluetoothLoadingCommand = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(showBluetoothLoadingCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showBluetoothLoading() }

        viewCommands.afterApply(showBluetoothLoadingCommand)
    }

    /**
     * Dropped when no view is attached, and not paired with any queued show command.
     */
    override fun hideBluetoothLoading() {
        val hideBluetoothLoadingCommand = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(hideBluetoothLoadingCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.hideBluetoothLoading() }

        viewCommands.afterApply(hideBluetoothLoadingCommand)
    }

    /**
     * The View reference sits only in this command, and SkipStrategy keeps it out of the queue, so
     * it is not retained for later views.
     */
    override fun disableButton(button: View, disabled: Boolean) {
        val disableButtonCommand = DisableButtonCommand(button, disabled)
        viewCommands.beforeApply(disableButtonCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.disableButton(button, disabled) }

        viewCommands.afterApply(disableButtonCommand)
    }

    /**
     * The first constructor argument is the command tag, here the view method name; apply calls
     * disableButton with the captured button and flag.
     */
    inner class DisableButtonCommand(val button: View, val disabled: Boolean)
        : ViewCommand<EnterVehicleNumberView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.disableButton(button, disabled)
        }
    }

    /**
     * The tag names the view method, and SkipStrategy marks this command as never stored.
     */
    inner class HideBluetoothLoadingCommand
        : ViewCommand<EnterVehicleNumberView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * apply is used only for direct delivery; a skipped command is never held for replay.
     */
    inner class ShowBluetoothLoadingCommand
        : ViewCommand<EnterVehicleNumberView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showBluetoothLoading()
        }
    }

    /**
     * Holds no data; apply simply calls hideLoading on the given view.
     */
    inner class HideLoadingCommand
        : ViewCommand<EnterVehicleNumberView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.hideLoading()
        }
    }

    /**
     * Holds no data; the strategy class passed to ViewCommand controls queueing, not the interface
     * annotation.
     */
    inner class ShowLoadingCommand
        : ViewCommand<EnterVehicleNumberView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showLoading()
        }
    }

    /**
     * This command is skipped, so it never waits in the queue.
     */
    inner class ShowBadGatewayErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showBadGatewayError()
        }
    }

    /**
     * A skip command with no fields; apply forwards to showInternalServerError.
     */
    inner class ShowInternalServerErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showInternalServerError()
        }
    }

    /**
     * A skip command with no fields; apply forwards to showNotFoundError.
     */
    inner class ShowNotFoundErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showNotFoundError()
        }
    }

    /**
     * A skip command with no fields; apply forwards to showAuthorizationError.
     */
    inner class ShowAuthorizationErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showAuthorizationError()
        }
    }

    /**
     * error is captured at construction, but because the command is skipped it is never replayed
     * later.
     */
    inner class ShowErrorCommand(val error: String)
        : ViewCommand<EnterVehicleNumberView>("showError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showError(error)
        }
    }

    /**
     * A skip command with no fields; apply forwards to showUnknownError.
     */
    inner class ShowUnknownErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showUnknownError()
        }
    }

    /**
     * A skip command with no fields; apply forwards to showNetworkError.
     */
    inner class ShowNetworkErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showNetworkError()
        }
    }

    /**
     * One-shot with its text stored, so a view attaching after the call still receives this exact
     * error once.
     */
    inner class ShowServerErrorCommand(val error: String)
        : ViewCommand<EnterVehicleNumberView>("showServerError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showServerError(error)
        }
    }

    /**
     * This is a one-shot command; it is removed from the queue after its first apply.
     */
    inner class ShowNeedReplenishAccountCommand
        : ViewCommand<EnterVehicleNumberView>("showNeedReplenishAccount", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showNeedReplenishAccount()
        }
    }

    /**
     * The captured flag is delivered once, and this command is never replayed.
     */
    inner class ChangeVisibilityRateCommand(val visibility: Boolean)
        : ViewCommand<EnterVehicleNumberView>("changeVisibilityRate", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.changeVisibilityRate(visibility)
        }
    }

    /**
     * The nullable rate is stored as given, so a null passed in is replayed as null.
     */
    inner class DetailsVehicleCommand(val rate: RatesResponse?)
        : ViewCommand<EnterVehicleNumberView>("detailsVehicle", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.detailsVehicle(rate)
        }
    }

    /**
     * This is a one-shot command with no fields, removed once applied.
     */
    inner class ShowLocationErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showLocationError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showLocationError()
        }
    }

    /**
     * This is a one-shot command with no fields, removed once applied.
     */
    inner class ShowOfoBleErrorCommand
        : ViewCommand<EnterVehicleNumberView>("showOfoBleError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showOfoBleError()
        }
    }

    /**
     * A one-shot command; if queued while detached, it runs once when a view attaches.
     */
    inner class PrepareBluetoothCommand
        : ViewCommand<EnterVehicleNumberView>("prepareBluetooth", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.prepareBluetooth()
        }
    }

    /**
     * Holds both coordinates and the message, so a delayed apply passes them exactly as they were
     * received.
     */
    inner class ShowRedirectToNearestVehicleCommand(val latitude: Double,
                                                    val longitude: Double,
                                                    val message: String)
        : ViewCommand<EnterVehicleNumberView>("showRedirectToNearestVehicle", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showRedirectToNearestVehicle(latitude, longitude, message)
        }
    }

    /**
     * AddToEndSingleStrategy keeps just the newest command of this kind and leaves it queued after
     * apply, so reattached views get the current flag.
     */
    inner class UnlockButtonEnabledCommand(val enable: Boolean)
        : ViewCommand<EnterVehicleNumberView>("unlockButtonEnabled", AddToEndSingleStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.unlockButtonEnabled(enable)
        }
    }
    
    /**
     * One-shot, so the alert command is dropped from the queue after its first apply.
     */
    inner class ShowNeedFullRegistrationAlertCommand
        : ViewCommand<EnterVehicleNumberView>("showNeedFullRegistrationAlert", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showNeedFullRegistrationAlert()
        }
    }
    
    /**
     * One-shot; it stays in the queue alongside any pending show command rather than replacing it.
     */
    inner class HidePowerReserveCommand
        : ViewCommand<EnterVehicleNumberView>("hidePowerReserve", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.hidePowerReserve()
        }
    }

    /**
     * The six constructor fields mirror showPowerReserve's parameters in the same order, and apply
     * passes them back in that order.
     */
    inner class ShowPowerReserveCommand(
            val charge: ChargeResponse,
            val needShowPowerReserveInKm: Boolean,
            val maxChargePercentage: Int,
            val greenPercentage: Int,
            val yellowPercentage: Int,
            val fbCharge: Boolean
    ) : ViewCommand<EnterVehicleNumberView>("showPowerReserve", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showPowerReserve(charge, needShowPowerReserveInKm, maxChargePercentage, greenPercentage, yellowPercentage, fbCharge)
        }
    }

    /**
     * The replaceable strategy keeps only the last needShow value, which is applied to every view
     * that attaches.
     */
    inner class ShowBluetoothConnectionProgressCommand(val needShow: Boolean)
        : ViewCommand<EnterVehicleNumberView>("showBluetoothConnectionProgress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showBluetoothConnectionProgress(needShow)
        }
    }

    /**
     * The stored depositId is passed unchanged on the single delivery.
     */
    inner class ShowDepositUpgradeDialogCommand(val depositId: String)
        : ViewCommand<EnterVehicleNumberView>("showDepositUpgradeDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showDepositUpgradeDialog(depositId)
        }
    }

    /**
     * A one-shot command; a queued show command of the same pair is not removed by it.
     */
    inner class HideNinebotVideoInstructionCommand
        : ViewCommand<EnterVehicleNumberView>("hideNinebotVideoInstruction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.hideNinebotVideoInstruction()
        }
    }

    /**
     * A one-shot command that is applied once and then removed by afterApply.
     */
    inner class ShowNinebotVideoInstructionCommand
        : ViewCommand<EnterVehicleNumberView>("showNinebotVideoInstruction", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showNinebotVideoInstruction()
        }
    }

    /**
     * finish is queued like any other event, so it only runs on a view that is attached or
     * attaches later.
     */
    inner class FinishCommand
        : ViewCommand<EnterVehicleNumberView>("finish", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.finish()
        }
    }

    /**
     * This is a one-shot command with no fields.
     */
    inner class ShowCantOpenLockWarningCommand
        : ViewCommand<EnterVehicleNumberView>("showCantOpenLockWarning", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showCantOpenLockWarning()
        }
    }

    /**
     * The captured Int is fixed when the command is built and is passed unchanged to the view.
     */
    inner class WriteBluetoothTokenHashCommand(val bluetoothTokenHash: Int)
        : ViewCommand<EnterVehicleNumberView>("writeBluetoothTokenHash", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.writeBluetoothTokenHash(bluetoothTokenHash)
        }
    }

    /**
     * This is a one-shot command; repeated calls made while detached queue repeated commands.
     */
    inner class ShowDepositNotEnoughDialogCommand
        : ViewCommand<EnterVehicleNumberView>("showDepositNotEnoughDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showDepositNotEnoughDialog()
        }
    }

    /**
     * This is a one-shot command with no fields, discarded after delivery.
     */
    inner class ShowDebtFoundDialogCommand
        : ViewCommand<EnterVehicleNumberView>("showDebtFoundDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.showDebtFoundDialog()
        }
    }

    /**
     * The vehicle number is stored and delivered once; afterApply then removes the command.
     */
    inner class SetVehicleCodeCommand(val vehicleNumber: String)
        : ViewCommand<EnterVehicleNumberView>("setVehicleCode", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.setVehicleCode(vehicleNumber)
        }
    }

    /**
     * A replaceable, persistent command, so the most recent type is reapplied on every
     * reattachment.
     */
    inner class SetupVehicleTypeCommand(val type: VehicleModel.Type)
        : ViewCommand<EnterVehicleNumberView>("setupVehicleType", AddToEndSingleStrategy::class.java) {
        override fun apply(view: EnterVehicleNumberView) {
            view.setupVehicleType(type)
        }
    }
}
