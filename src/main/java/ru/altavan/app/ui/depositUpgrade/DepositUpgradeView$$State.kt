/*
 * Implements DepositUpgradeView as a Moxy view state that records every call as a command and
 * passes it on to the attached views. Each method builds a command and lets its strategy update
 * the command queue through beforeApply. If no view is attached, the method returns early;
 * otherwise it calls the same method on every attached view and then calls afterApply. The inner
 * command classes keep the call's arguments, so apply() can replay the call on a view that
 * attaches later, such as one recreated after a configuration change.
 */
package ru.altavan.app.ui.depositUpgrade

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.PackagesResponseData

// Moxy locates this class by name
class `DepositUpgradeView$$State` : MvpViewState<DepositUpgradeView>(), DepositUpgradeView {

    /**
     * Every forwarding method keeps this order. beforeApply runs before the view check, so the
     * queue is updated even when no view is attached. afterApply runs only after a live delivery,
     * which lets the strategy drop commands that must not be replayed.
     */
    override fun close() {
        val command = CloseCommand()
        viewCommands.beforeApply(command)
        // With no view attached, the command stays wherever its strategy put it and is applied
        // through apply() once a view attaches.
        if (hasNotView()) return
        for (v in views) v.close()
        viewCommands.afterApply(command)
    }

    /**
     * Because this uses AddToEndSingleStrategy, a newer close call replaces the stored one with
     * the tag "close". A reattaching view therefore gets close once, not once per call.
     */
    inner class CloseCommand : ViewCommand<DepositUpgradeView>("close", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.close()
        }
    }

    override fun showDepositInfo(deposit: PackagesResponseData) {
        val command = ShowDepositInfoCommand(deposit)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showDepositInfo(deposit)
        viewCommands.afterApply(command)
    }

    /**
     * arg0 holds the deposit so that a replay shows the same data. Only the latest deposit passed
     * in is kept, because later calls replace the command with the same tag.
     */
    inner class ShowDepositInfoCommand(@JvmField val arg0: PackagesResponseData) : ViewCommand<DepositUpgradeView>("showDepositInfo", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showDepositInfo(arg0)
        }
    }

    override fun showNoDepositError() {
        val command = ShowNoDepositErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showNoDepositError()
        viewCommands.afterApply(command)
    }

    inner class ShowNoDepositErrorCommand : ViewCommand<DepositUpgradeView>("showNoDepositError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showNoDepositError()
        }
    }

    override fun showCards(cards: List<CardsResponse>) {
        val command = ShowCardsCommand(cards)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showCards(cards)
        viewCommands.afterApply(command)
    }

    /**
     * arg0 refers to the same list object the presenter passed in, so a replay shows whatever that
     * list holds at replay time.
     */
    inner class ShowCardsCommand(@JvmField val arg0: List<CardsResponse>) : ViewCommand<DepositUpgradeView>("showCards", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showCards(arg0)
        }
    }

    override fun showAttachCardButton() {
        val command = ShowAttachCardButtonCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showAttachCardButton()
        viewCommands.afterApply(command)
    }

    inner class ShowAttachCardButtonCommand : ViewCommand<DepositUpgradeView>("showAttachCardButton", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showAttachCardButton()
        }
    }

    override fun activatePayButton() {
        val command = ActivatePayButtonCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.activatePayButton()
        viewCommands.afterApply(command)
    }

    /**
     * No command in this state ever undoes this one. Once stored, it re-enables the pay button on
     * every reattach.
     */
    inner class ActivatePayButtonCommand : ViewCommand<DepositUpgradeView>("activatePayButton", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.activatePayButton()
        }
    }

    override fun showPaySuccess() {
        val command = ShowPaySuccessCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showPaySuccess()
        viewCommands.afterApply(command)
    }

    /**
     * Kept under AddToEndSingleStrategy, so a view that attaches after a successful payment still
     * gets the success call.
     */
    inner class ShowPaySuccessCommand : ViewCommand<DepositUpgradeView>("showPaySuccess", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showPaySuccess()
        }
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showNetworkError()
        viewCommands.afterApply(command)
    }

    /**
     * OneExecutionStateStrategy shows the error a single time. If no view is attached, the command
     * waits for the next attach and is removed after it runs, so the error does not repeat after a
     * later reattach.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<DepositUpgradeView>("showNetworkError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showNetworkError()
        }
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showError(message)
        viewCommands.afterApply(command)
    }

    inner class ShowErrorCommand(@JvmField val arg0: String) : ViewCommand<DepositUpgradeView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showError(arg0)
        }
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showAuthorizationError()
        viewCommands.afterApply(command)
    }

    /**
     * SkipStrategy stores nothing. If no view is attached at call time, the error is never shown.
     */
    inner class ShowAuthorizationErrorCommand : ViewCommand<DepositUpgradeView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showAuthorizationError()
        }
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showNotFoundError()
        viewCommands.afterApply(command)
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<DepositUpgradeView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showNotFoundError()
        }
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showInternalServerError()
        viewCommands.afterApply(command)
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<DepositUpgradeView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showInternalServerError()
        }
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showBadGatewayError()
        viewCommands.afterApply(command)
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<DepositUpgradeView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showBadGatewayError()
        }
    }

    override fun showLoading(show: Boolean) {
        val command = ShowLoadingCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showLoading(show)
        viewCommands.afterApply(command)
    }

    /**
     * Calls to showLoading share one tag, so each replaces the last. After showLoading(true) and
     * then showLoading(false), a reattaching view receives only false and no stale spinner.
     */
    inner class ShowLoadingCommand(@JvmField val arg0: Boolean) : ViewCommand<DepositUpgradeView>("showLoading", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showLoading(arg0)
        }
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showUnknownError()
        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<DepositUpgradeView>("showUnknownError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showUnknownError()
        }
    }

    /**
     * This uses a tag separate from close. Both commands can sit in the queue together, and each
     * is replayed on reattach.
     */
    override fun closeDialog() {
        val command = CloseDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.closeDialog()
        viewCommands.afterApply(command)
    }

    inner class CloseDialogCommand : ViewCommand<DepositUpgradeView>("closeDialog", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.closeDialog()
        }
    }

    override fun showBluetoothProgress(show: Boolean) {
        val command = ShowBluetoothProgressCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showBluetoothProgress(show)
        viewCommands.afterApply(command)
    }

    /**
     * Bluetooth progress has its own tag, separate from showLoading, so the two indicators never
     * replace each other in the queue.
     */
    inner class ShowBluetoothProgressCommand(@JvmField val arg0: Boolean) : ViewCommand<DepositUpgradeView>("showBluetoothProgress", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showBluetoothProgress(arg0)
        }
    }

    override fun showLocationError() {
        val command = ShowLocationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (v in views) v.showLocationError()
        viewCommands.afterApply(command)
    }

    /**
     * Unlike the other error commands, this one uses AddToEndSingleStrategy. It is replayed on
     * every reattach until another showLocationError call replaces it.
     */
    inner class ShowLocationErrorCommand : ViewCommand<DepositUpgradeView>("showLocationError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: DepositUpgradeView) {
            view.showLocationError()
        }
    }

}
