/*
 * Implements LowBatteryView by turning every call into a Moxy ViewCommand that replays the call's
 * arguments on a view. Each method follows the same three steps: it hands the command to the
 * viewCommands queue with beforeApply, runs it on each attached view, and then passes it to
 * afterApply. The strategy class named in each command decides whether the command stays in the
 * queue for views that attach later. The order of beforeApply, the view loop and afterApply has to
 * be kept. When no view is attached, a method returns after beforeApply and leaves the command
 * wherever its strategy put it.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.Vehicle

class `LowBatteryView$$State` : MvpViewState<LowBatteryView>(), LowBatteryView {
    /**
     * The SetupCommand is tagged setup and uses AddToEndSingleStrategy, so a newer call replaces
     * an older one. For example, if setup is called with secondsLeft 300 and then with 120, a view
     * attached later receives only setup(vehicle, 120).
     */
    override fun setup(vehicle: Vehicle, secondsLeft: Long) {
        val command = SetupCommand(vehicle, secondsLeft)
        // beforeApply runs the command's strategy on the queue before any view is touched. Moxy
        // later uses that queue to bring a newly attached view up to date.
        viewCommands.beforeApply(command)

        // With no view attached, the method returns here and afterApply is skipped. The command
        // stays queued as its strategy left it, and a view that attaches later receives it.
        if (hasNotView()) {
            return
        }

        // There may be more than one attached view, and each one gets the same call in turn.
        for (view in views) {
            view.setup(vehicle, secondsLeft)
        }

        // afterApply lets the strategy drop the command once it has run. For
        // OneExecutionStateStrategy this is the point where the command leaves the queue, so it is
        // never replayed.
        viewCommands.afterApply(command)
    }

    override fun showNearestParking() {
        val command = ShowNearestParkingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNearestParking()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The network error uses OneExecutionStateStrategy. Raised while detached, it reaches the next
     * view that attaches once and is then dropped.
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
     * Each error message is queued as its own command, so two errors raised while detached are
     * both delivered, in the order they were raised.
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
     * SkipStrategy queues nothing, so an authorization error raised while no view is attached is
     * lost. The not-found, internal-server and bad-gateway errors below behave the same way.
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
     * Calls with true and with false share the tag showLoading. Only the last state is replayed,
     * so showLoading(true) followed by showLoading(false) leaves a later view with just false.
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
     * AddToEndSingleStrategy keeps this command in the queue after it has run, so a view attached
     * again later is also told to close.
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
     * Works like showLoading: only the latest show value stays queued for later views.
     */
    override fun showBluetoothProgress(show: Boolean) {
        val command = ShowBluetoothProgressCommand(show)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBluetoothProgress(show)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Unlike the other parameterless errors, the location error uses AddToEndSingleStrategy, so it
     * stays queued and is replayed to every view that attaches later.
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
     * Holds the arguments of one setup call. The tag string is what AddToEndSingleStrategy
     * compares when it removes an older command of the same kind.
     */
    inner class SetupCommand(val vehicle: Vehicle, val secondsLeft: Long): ViewCommand<LowBatteryView>(
            "setup",
            AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.setup(vehicle, secondsLeft)
        }
    }

    inner class ShowNearestParkingCommand : ViewCommand<LowBatteryView>(
            "showNearestParking",
            AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showNearestParking()
        }
    }

    /**
     * Runs once on a view and is then removed from the queue by afterApply.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<LowBatteryView>(
            "showNetworkError",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showNetworkError()
        }
    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<LowBatteryView>(
            "showError",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showError(message)
        }
    }

    /**
     * SkipStrategy commands run only on views attached at call time and are never stored.
     */
    inner class ShowAuthorizationErrorCommand : ViewCommand<LowBatteryView>(
            "showAuthorizationError",
            SkipStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<LowBatteryView>(
            "showNotFoundError",
            SkipStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<LowBatteryView>(
            "showInternalServerError",
            SkipStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<LowBatteryView>(
            "showBadGatewayError",
            SkipStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showBadGatewayError()
        }
    }

    /**
     * isLoading is stored so the command can be replayed to a view that attaches later.
     */
    inner class ShowLoadingCommand(val isLoading: Boolean) : ViewCommand<LowBatteryView>(
            "showLoading",
            AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showLoading(isLoading)
        }

    }

    inner class ShowUnknownErrorCommand : ViewCommand<LowBatteryView>(
            "showUnknownError",
            OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showUnknownError()
        }
    }

    /**
     * Stays queued after running because of its AddToEndSingleStrategy.
     */
    inner class CloseDialogCommand : ViewCommand<LowBatteryView>(
            "closeDialog",
            AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.closeDialog()
        }
    }

    inner class ShowBluetoothProgressCommand(val show: Boolean) : ViewCommand<LowBatteryView>(
            "showBluetoothProgress",
            AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showBluetoothProgress(show)
        }
    }

    inner class ShowLocationErrorCommand : ViewCommand<LowBatteryView>(
            "showLocationError",
            AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: LowBatteryView) {
            view.showLocationError()
        }
    }
}
