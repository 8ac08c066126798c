/*
 * Moxy view state for the filter dialog. Each VehicleTypeFilterView method wraps its arguments in
 * a ViewCommand tagged with the method name and a strategy, lets the command queue record it, and
 * then forwards the call to each attached view. The queue replays stored commands to views that
 * attach later, so the strategy decides what survives: AddToEndSingle keeps the latest command of
 * each kind, OneExecution keeps a command until it has run once, and Skip keeps nothing. Every
 * method follows this same order, and a call made with no view attached returns after queueing.
 */
package ru.altavan.app.ui.main.vehicleTypeFilterDialog

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.VehicleModel

class `VehicleTypeFilterView$$State` : MvpViewState<VehicleTypeFilterView>(), VehicleTypeFilterView {

    /**
     * Holds the set so that a replay to a view that attaches later restores the same switch
     * states.
     */
    inner class SetupFiltersCommand(val filteredVehicleTypes: Set<VehicleModel.Type>) : ViewCommand<VehicleTypeFilterView>(
        "setupFilters",
        AddToEndSingleStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.setupFilters(filteredVehicleTypes)
        }
    }

    override fun setupFilters(filteredVehicleTypes: Set<VehicleModel.Type>) {
        val command = SetupFiltersCommand(filteredVehicleTypes)
        // beforeApply runs first so the strategy can replace an older setupFilters entry with this
        // one, even when no view is attached.
        viewCommands.beforeApply(command)

        // With no view attached, the command stays only in the queue and afterApply is skipped;
        // the queue delivers it when a view attaches.
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.setupFilters(filteredVehicleTypes)
        }

        // afterApply lets the strategy update the queue once the call has reached the views.
        viewCommands.afterApply(command)
    }

    /**
     * Queued under AddToEndSingle, so only the newest location error is remembered for replay.
     */
    inner class ShowLocationErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showLocationError",
        AddToEndSingleStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showLocationError()
        }
    }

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
     * Carries the flag; a later call with the other value replaces this command in the queue.
     */
    inner class ShowBluetoothProgressCommand(val need: Boolean) : ViewCommand<VehicleTypeFilterView>(
        "showBluetoothProgress",
        AddToEndSingleStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showBluetoothProgress(need)
        }
    }

    override fun showBluetoothProgress(need: Boolean) {
        val command = ShowBluetoothProgressCommand(need)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBluetoothProgress(need)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Under the Skip strategy, beforeApply stores nothing, so with no view attached the early
     * return drops the call and the fragment's listener never sees it.
     */
    inner class FilterAppliedCommand(val filteredVehicleTypes: Set<VehicleModel.Type>) : ViewCommand<VehicleTypeFilterView>(
        "filterApplied",
        SkipStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.filterApplied(filteredVehicleTypes)
        }
    }

    override fun filterApplied(filteredVehicleTypes: Set<VehicleModel.Type>) {
        // The command object is built even though Skip keeps nothing, which keeps the same shape
        // as every other method.
        val command = FilterAppliedCommand(filteredVehicleTypes)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.filterApplied(filteredVehicleTypes)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Under OneExecution the command is kept until it is delivered once and then removed by
     * afterApply, so a network error is shown once even across a reattach.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showNetworkError",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showNetworkError()
        }
    }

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
     * Holds the message text so a queued copy shows the same error if it runs after a view
     * attaches.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<VehicleTypeFilterView>(
        "showError",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showError(message)
        }
    }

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
     * Uses the Skip strategy, as do the not-found, server and bad-gateway commands below, so these
     * errors reach only views attached at the time of the call.
     */
    inner class ShowAuthorizationErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showAuthorizationError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showAuthorizationError()
        }
    }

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

    inner class ShowNotFoundErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showNotFoundError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showNotFoundError()
        }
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

    inner class ShowInternalServerErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showInternalServerError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showInternalServerError()
        }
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

    inner class ShowBadGatewayErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showBadGatewayError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showBadGatewayError()
        }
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
     * Only the newest loading flag is replayed, so a view that reattaches ends in the last
     * requested state.
     */
    inner class ShowLoadingCommand(val isLoading: Boolean) : ViewCommand<VehicleTypeFilterView>(
        "showLoading",
        AddToEndSingleStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showLoading(isLoading)
        }
    }

    /**
     * If this is called with true and then with false, the queue ends holding only the false
     * command.
     */
    override fun showLoading(isLoading: Boolean) {
        val command = ShowLoadingCommand(isLoading)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showLoading(isLoading)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Runs once under OneExecution, like the network and message errors.
     */
    inner class ShowUnknownErrorCommand : ViewCommand<VehicleTypeFilterView>(
        "showUnknownError",
        OneExecutionStateStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.showUnknownError()
        }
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
     * Stored under AddToEndSingle, so a close requested with no view attached still reaches the
     * next view to attach.
     */
    inner class CloseDialogCommand : ViewCommand<VehicleTypeFilterView>(
        "closeDialog",
        AddToEndSingleStrategy::class.java
    ) {

        override fun apply(view: VehicleTypeFilterView) {
            view.closeDialog()
        }
    }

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
}
