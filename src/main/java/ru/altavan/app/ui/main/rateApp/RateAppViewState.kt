/*
 * Buffers the rate-app dialog's view calls so a presenter can call RateAppView methods whether or
 * not a view is attached. Each method builds a command object and passes it to
 * viewCommands.beforeApply, which queues it by its strategy. It then forwards the call to every
 * attached view and calls afterApply. While no view is attached, the method stops after queuing,
 * and Moxy replays the stored commands when a view attaches. The strategy in each command class
 * decides whether the command replaces an older one, is kept until run once, or is not stored at
 * all.
 */
package ru.altavan.app.ui.main.rateApp

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

/**
 * Implements RateAppView itself, so the presenter's calls land here first and are fanned out to
 * the views list.
 */
class `RateAppView$$State` : MvpViewState<RateAppView>(), RateAppView {
    /**
     * Declared by a supertype of RateAppView, not by RateAppView; its AddToEndSingle command keeps
     * only the latest call in the queue.
     */
    override fun showLocationError() {
        val command = ShowLocationErrorCommand()
        // Queuing comes before the view check, so the command outlives a detached period and is
        // replayed on attach.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, so a OneExecution command such as redirectToMarket
        // stays queued until a view attaches and receives it.
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showLocationError()
        }

        // afterApply lets the strategy drop a delivered command; for OneExecution this stops it
        // from running again on reattach.
        viewCommands.afterApply(command)
    }

    /**
     * The tag string is what AddToEndSingleStrategy compares when it removes an older command of
     * the same name.
     */
    inner class ShowLocationErrorCommand : ViewCommand<RateAppView>("showLocationError", AddToEndSingleStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showLocationError()
        }

    }

    override fun showBluetoothProgress(show: Boolean) {
        val command = ShowBluetoothProgressCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showBluetoothProgress(show)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Stores the flag, so a replay restores the last value: showBluetoothProgress(true) then
     * (false) while detached replays only false.
     */
    inner class ShowBluetoothProgressCommand(val show: Boolean) : ViewCommand<RateAppView>("showBluetoothProgress", AddToEndSingleStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showBluetoothProgress(show)
        }

    }

    override fun setState(state: RateAppView.State) {
        val command = SetStateCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.setState(state)
        }

        viewCommands.afterApply(command)
    }

    /**
     * With AddToEndSingle, setState(RaitingSelection) then setState(NegativeReview) while detached
     * leaves only the NegativeReview command for the next view.
     */
    inner class SetStateCommand(val state: RateAppView.State) : ViewCommand<RateAppView>("setState", AddToEndSingleStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.setState(state)
        }

    }

    override fun redirectToMarket() {
        val command = RedirectToMarketCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.redirectToMarket()
        }

        viewCommands.afterApply(command)
    }

    /**
     * OneExecution delivers the redirect once; once applied it is removed and not repeated when
     * the view is recreated.
     */
    inner class RedirectToMarketCommand : ViewCommand<RateAppView>("redirectToMarket", OneExecutionStateStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.redirectToMarket()
        }

    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowNetworkErrorCommand : ViewCommand<RateAppView>("showNetworkError", OneExecutionStateStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showNetworkError()
        }

    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showError(message)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The message is captured in the command, so a queued error shows the text from the original
     * call.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<RateAppView>("showError", OneExecutionStateStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showError(message)
        }

    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * SkipStrategy never stores this command, so an authorization error raised with no view
     * attached is lost, not replayed.
     */
    inner class ShowAuthorizationErrorCommand : ViewCommand<RateAppView>("showAuthorizationError", SkipStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showAuthorizationError()
        }

    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Same skip behaviour: only views attached at call time see it.
     */
    inner class ShowNotFoundErrorCommand : ViewCommand<RateAppView>("showNotFoundError", SkipStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showNotFoundError()
        }

    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<RateAppView>("showInternalServerError", SkipStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showInternalServerError()
        }

    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<RateAppView>("showBadGatewayError", SkipStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showBadGatewayError()
        }

    }

    override fun showLoading(show: Boolean) {
        val command = ShowLoadingCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showLoading(show)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Unlike the one-shot errors, the loading flag is kept and replayed, so a reattached view
     * shows the current loading state.
     */
    inner class ShowLoadingCommand(val show: Boolean) : ViewCommand<RateAppView>("showLoading", AddToEndSingleStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showLoading(show)
        }

    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<RateAppView>("showUnknownError", OneExecutionStateStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.showUnknownError()
        }

    }

    override fun closeDialog() {
        val command = CloseDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (viewState in views) {
            viewState.closeDialog()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Kept by AddToEndSingle, so a closeDialog made while detached is still replayed to the next
     * attached view.
     */
    inner class CloseDialogCommand : ViewCommand<RateAppView>("closeDialog", AddToEndSingleStrategy::class.java) {

        override fun apply(view: RateAppView) {
            view.closeDialog()
        }

    }


}
