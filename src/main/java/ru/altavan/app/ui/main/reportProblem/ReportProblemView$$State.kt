/*
 * Buffers and forwards calls to the report-problem screen under the Moxy MVP library. Each view
 * method wraps its arguments in a ViewCommand and hands it to viewCommands.beforeApply, which
 * updates the command queue according to the command's strategy. Then, if at least one view is
 * attached, it calls the same method on every attached view and finishes with afterApply. Commands
 * using AddToEndSingleStrategy stay in the queue, replacing any earlier command of the same kind,
 * so a view that attaches later is replayed the latest state. SkipStrategy commands are never
 * queued and reach only views attached at the moment of the call.
 */
package ru.altavan.app.ui.main.reportProblem

import android.net.Uri
import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.UserProblem
import ru.altavan.app.data.api.model.VehicleModel

/**
 * Implements ReportProblemView so a presenter can call it like a real view. Each nested command
 * class pairs with the override that follows it and only replays that one call through apply.
 */
class `ReportProblemView$$State` : MvpViewState<ReportProblemView>(), ReportProblemView {

    /**
     * Keeps the address so the latest one can be replayed; a second showAddress call replaces the
     * queued first one rather than adding to it.
     */
    inner class ShowAddressCommand(val address: String) : ViewCommand<ReportProblemView>(
            "showAddress", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showAddress(address)
        }
    }

    override fun showAddress(address: String) {
        val command = ShowAddressCommand(address)
        // Runs before the attachment check, so the queue records the command even when no view is
        // present yet. The address is then still shown once a view attaches.
        viewCommands.beforeApply(command)

        // With no view attached nothing is delivered now and afterApply is skipped, so delivery
        // depends only on the queued command.
        if (hasNotView()) {
            return
        }

        // Calls every attached view directly instead of going through apply, with the same
        // argument that was stored in the command.
        views.forEach { it.showAddress(address) }

        // Reached only after all attached views have received the call.
        viewCommands.afterApply(command)
    }

    /**
     * Carries no data, and only the latest command of its kind is kept. A view attaching after
     * several onPhotoAdded calls is therefore replayed it once, not once per photo.
     */
    inner class OnPhotoAddedCommand : ViewCommand<ReportProblemView>(
            "onPhotoAdded", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.onPhotoAdded()
        }
    }

    override fun onPhotoAdded() {
        val command = OnPhotoAddedCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.onPhotoAdded() }

        viewCommands.afterApply(command)
    }

    /**
     * Removals follow the same latest-only rule: after onPhotoRemoved(2) and then
     * onPhotoRemoved(0) with no view attached, a view attaching later receives only
     * onPhotoRemoved(0).
     */
    inner class OnPhotoRemovedCommand(val position: Int) : ViewCommand<ReportProblemView>(
            "onPhotoRemoved", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.onPhotoRemoved(position)
        }
    }

    override fun onPhotoRemoved(position: Int) {
        val command = OnPhotoRemovedCommand(position)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.onPhotoRemoved(position) }

        viewCommands.afterApply(command)
    }

    /**
     * Stores the caller's list object itself, so any later change to that list is what the
     * replayed command shows.
     */
    inner class ShowAvailableProblemsCommand(val problemsList: List<UserProblem>) : ViewCommand<ReportProblemView>(
            "showAvailableProblems", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showAvailableProblems(problemsList)
        }
    }

    override fun showAvailableProblems(problemsList: List<UserProblem>) {
        val command = ShowAvailableProblemsCommand(problemsList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showAvailableProblems(problemsList) }

        viewCommands.afterApply(command)
    }

    /**
     * Only the last flag survives in the queue: enableSendButton(true) followed by
     * enableSendButton(false) replays just false.
     */
    inner class EnableSendButtonCommand(val isEnabled: Boolean) : ViewCommand<ReportProblemView>(
            "enableSendButton", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.enableSendButton(isEnabled)
        }
    }

    override fun enableSendButton(isEnabled: Boolean) {
        val command = EnableSendButtonCommand(isEnabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.enableSendButton(isEnabled) }

        viewCommands.afterApply(command)
    }

    /**
     * Because it is queued like the state commands, closeScreen is also replayed to a view that
     * attaches after it was called.
     */
    inner class CloseScreenCommand : ViewCommand<ReportProblemView>(
            "closeScreen", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.closeScreen()
        }
    }

    override fun closeScreen() {
        val command = CloseScreenCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.closeScreen() }

        viewCommands.afterApply(command)
    }

    /**
     * Replays the whole photo list passed last. The queued onPhotoAdded and onPhotoRemoved
     * commands are separate kinds and are kept alongside it.
     */
    inner class SetupPhotoCommand(val photos: List<Uri>) : ViewCommand<ReportProblemView>(
            "setupPhoto", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.setupPhoto(photos)
        }
    }

    override fun setupPhoto(photos: List<Uri>) {
        val command = SetupPhotoCommand(photos)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.setupPhoto(photos) }

        viewCommands.afterApply(command)
    }

    /**
     * A null vehicle type is stored and passed on to the view as null.
     */
    inner class SetupVehicleTypeCommand(val vehicleType: VehicleModel.Type?) : ViewCommand<ReportProblemView>(
            "setupVehicleType", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.setupVehicleType(vehicleType)
        }
    }

    override fun setupVehicleType(vehicleType: VehicleModel.Type?) {
        val command = SetupVehicleTypeCommand(vehicleType)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.setupVehicleType(vehicleType) }

        viewCommands.afterApply(command)
    }

    /**
     * Keeps the last list of strings handed to onCountRefresh for replay.
     */
    inner class OnCountRefreshCommand(val list: List<String>) : ViewCommand<ReportProblemView>(
            "onCountRefresh", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.onCountRefresh(list)
        }
    }

    override fun onCountRefresh(list: List<String>) {
        val command = OnCountRefreshCommand(list)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.onCountRefresh(list) }

        viewCommands.afterApply(command)
    }

    /**
     * Like closeScreen, exit stays queued and is replayed on attach.
     */
    inner class ExitCommand : ViewCommand<ReportProblemView>(
            "exit", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.exit()
        }
    }

    override fun exit() {
        val command = ExitCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.exit() }

        viewCommands.afterApply(command)
    }

    /**
     * Queued with no arguments, so a view that attaches later is still told the email was saved.
     */
    inner class SavedEmailSuccessCommand : ViewCommand<ReportProblemView>(
            "savedEmailSuccess", AddToEndSingleStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.savedEmailSuccess()
        }
    }

    override fun savedEmailSuccess() {
        val command = SavedEmailSuccessCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.savedEmailSuccess() }

        viewCommands.afterApply(command)
    }

    /**
     * From here on the commands use SkipStrategy: beforeApply does not keep them, so a call made
     * while no view is attached is lost.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<ReportProblemView>(
            "showNetworkError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showNetworkError()
        }
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        // For these commands this return means the error reaches no view at all, either now or
        // later.
        if (hasNotView()) {
            return
        }

        views.forEach { it.showNetworkError() }

        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<ReportProblemView>(
            "showUnknownError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showUnknownError()
        }
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showUnknownError() }

        viewCommands.afterApply(command)
    }

    /**
     * The message is delivered only to views attached at the time of the call and is not replayed.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<ReportProblemView>(
            "showError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showError(message)
        }
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showError(message) }

        viewCommands.afterApply(command)
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<ReportProblemView>(
            "showAuthorizationError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showAuthorizationError()
        }
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showAuthorizationError() }

        viewCommands.afterApply(command)
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<ReportProblemView>(
            "showNotFoundError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showNotFoundError()
        }
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showNotFoundError() }

        viewCommands.afterApply(command)
    }

    /**
     * Server-error commands such as this one and the bad-gateway one share the skip rule, so only
     * currently attached views show them.
     */
    inner class ShowInternalServerErrorCommand : ViewCommand<ReportProblemView>(
            "showInternalServerError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showInternalServerError()
        }
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showInternalServerError() }

        viewCommands.afterApply(command)
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<ReportProblemView>(
            "showBadGatewayError", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showBadGatewayError()
        }
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showBadGatewayError() }

        viewCommands.afterApply(command)
    }

    /**
     * Neither showLoading nor hideLoading is queued. A view that attaches while a load is running
     * is not told to show the indicator, and one that missed hideLoading is not told to hide it.
     */
    inner class ShowLoadingCommand : ViewCommand<ReportProblemView>(
            "showLoading", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showLoading()
        }
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showLoading() }

        viewCommands.afterApply(command)
    }

    inner class HideLoadingCommand : ViewCommand<ReportProblemView>(
            "hideLoading", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.hideLoading()
        }
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.hideLoading() }

        viewCommands.afterApply(command)
    }

    /**
     * Follows the same skip rule as showLoading and hideLoading, separately for the Bluetooth
     * indicator.
     */
    inner class ShowBluetoothLoadingCommand : ViewCommand<ReportProblemView>(
            "showBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.showBluetoothLoading()
        }
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showBluetoothLoading() }

        viewCommands.afterApply(command)
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<ReportProblemView>(
            "hideBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.hideBluetoothLoading()
        }
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.hideBluetoothLoading() }

        viewCommands.afterApply(command)
    }

    /**
     * Holds a reference to an Android View together with the flag. Since the command is skipped
     * rather than queued, the queue does not retain that reference.
     */
    inner class DisableButtonCommand(val button: View, val isEnabled: Boolean) : ViewCommand<ReportProblemView>(
            "disableButton", SkipStrategy::class.java) {

        override fun apply(view: ReportProblemView) {
            view.disableButton(button, isEnabled)
        }
    }

    override fun disableButton(button: View, isEnabled: Boolean) {
        val command = DisableButtonCommand(button, isEnabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.disableButton(button, isEnabled) }

        viewCommands.afterApply(command)
    }
}
