/*
 * Stands between presenter-side calls and the attached SearchView instances. Each view method
 * wraps its arguments in a command object and passes it to the command queue's beforeApply. It
 * then forwards the call to every attached view and finally calls afterApply. All commands use
 * SkipStrategy, so Moxy keeps none of them in the queue, and a call made while no view is attached
 * is lost rather than replayed on reattach. Besides the two search methods, it forwards the
 * loading, error and button methods that SearchView inherits from BaseView.
 */
package ru.altavan.app.ui.main.search

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.LocationByNameResult
import ru.altavan.app.data.api.model.MapCoordinates

/**
 * Implements SearchView itself so that calls made on it look like view calls; views is the set of
 * currently attached views that MvpViewState maintains.
 */
class `SearchView$$State`: MvpViewState<SearchView>(), SearchView {
    override fun showResult(result: List<LocationByNameResult>) {
        val command = ShowResultCommand(result)
        // beforeApply runs before the attachment check, so the queue's strategy sees every command
        // even when no view is attached; SkipStrategy stores none of them.
        viewCommands.beforeApply(command)
        // With no attached view the method returns here and afterApply is skipped, so the result
        // list is lost rather than delivered later.
        if(hasNotView()) return

        // Every attached view receives the same list instance.
        for (view in views) {
            view.showResult(result)
        }

        viewCommands.afterApply(command)
    }

    override fun drawDirection(points: List<MapCoordinates>) {
        val command = DrawDirectionCommand(points)
        viewCommands.beforeApply(command)
        // If no view is attached, the route points are dropped here and SearchActivity's
        // drawDirection does not run for them.
        if (hasNotView()) return

        for (view in views) {
            view.drawDirection(points)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The error, loading and button methods from here on come from BaseView and follow the same
     * sequence: beforeApply, attachment check, forward to each view, afterApply.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showError(message)
        }

        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The command keeps a reference to the View itself. Its second field is named enabled but
     * holds shouldDisable, and apply passes it back in the same position, so the value reaches
     * disableButton unchanged.
     */
    override fun disableButton(button: View, shouldDisable: Boolean) {
        val command = DisableButtonCommand(button, shouldDisable)
        viewCommands.beforeApply(command)
        if(hasNotView()) return

        for (view in views) {
            view.disableButton(button, shouldDisable)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Each command stores its call's arguments and a tag naming the method, and apply replays the
     * call on one view; the safe call makes apply do nothing for a null view.
     */
    inner class DisableButtonCommand(val view: View, val enabled: Boolean) : ViewCommand<SearchView>("disableButton", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.disableButton(view, enabled)
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<SearchView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<SearchView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<SearchView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<SearchView>("showLoading", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<SearchView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<SearchView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<SearchView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<SearchView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showAuthorizationError()
        }
    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<SearchView>("showError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<SearchView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<SearchView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showNetworkError()
        }
    }

    inner class DrawDirectionCommand(val points: List<MapCoordinates>) : ViewCommand<SearchView>("drawDirection", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.drawDirection(points)
        }
    }

    /**
     * Carries the search result list for showResult. Like the other commands, it is created on
     * every call even though SkipStrategy keeps it nowhere.
     */
    inner class ShowResultCommand(val result: List<LocationByNameResult>) : ViewCommand<SearchView>("showResult", SkipStrategy::class.java) {
        override fun apply(v: SearchView?) {
            v?.showResult(result)
        }
    }
}
