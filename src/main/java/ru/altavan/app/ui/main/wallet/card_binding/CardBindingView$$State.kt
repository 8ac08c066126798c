/*
 * Stands between CardBindingPresenter and its views. Each CardBindingView call becomes a command
 * object, and its strategy records or ignores it in viewCommands. The call is then forwarded to
 * each attached view, and afterApply lets the strategy clean up. The strategies decide what a view
 * attaching later sees. cardBindingComplete and showCardError keep only their newest command and
 * replay it, and run3Ds waits until it has been delivered once. Every other call uses
 * SkipStrategy, so nothing is stored and a call made while no view is attached is lost. The
 * command classes only carry arguments and call the matching view method in apply.
 */
package ru.altavan.app.ui.main.wallet.card_binding

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

/**
 * Moxy reaches this class through CardBindingPresenter$$ViewStateProvider, and the presenter's
 * viewState is an instance of it.
 */
class `CardBindingView$$State` : MvpViewState<CardBindingView>(), CardBindingView {

    override fun run3Ds(needSecure3D: Boolean, acsUrl: String, paReq: String, md: String) {
        val command = Run3DsCommand(needSecure3D, acsUrl, paReq, md)
        // The strategy records the command before the early return, so a OneExecution command
        // survives while no view is attached.
        viewCommands.beforeApply(command)

        // With no view, afterApply is skipped as well, so the recorded request stays queued until
        // a view attaches.
        if (hasNotView()) return

        views.forEach {
            it.run3Ds(needSecure3D, acsUrl, paReq, md)
        }
        // For a OneExecution command this is where the delivered request is removed, so a later
        // reattach does not open the 3DS page again.
        viewCommands.afterApply(command)
    }

    override fun cardBindingComplete(needUpdateDeposit: Boolean) {
        val command = CardBindingCompleteCommand(needUpdateDeposit)
        // AddToEndSingle drops any earlier completion command and appends this one. After a
        // rotation the new activity receives cardBindingComplete again with the latest flag: if
        // calls came with false and then true, only true is replayed.
        viewCommands.beforeApply(command)

        // With no view attached, the stored command is delivered when one attaches, so the screen
        // still closes.
        if (hasNotView()) return

        views.forEach {
            it.cardBindingComplete(needUpdateDeposit)
        }
        viewCommands.afterApply(command)
    }

    override fun showCardError(message: String) {
        val command = ShowCardErrorCommand(message)
        // Kept the same way, so after recreation the newest card error is shown once more and
        // older ones are not.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showCardError(message)
        }
        viewCommands.afterApply(command)
    }

    override fun showNetworkError() {
        // Under SkipStrategy, this error is dropped if no view is attached and is never replayed.
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showUnknownError()
        }
        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        // Unlike showCardError, a generic error is not kept, so a view that attaches later never
        // sees it.
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showError(message)
        }
        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showAuthorizationError()
        }
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showNotFoundError()
        }
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showInternalServerError()
        }
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        // Neither showLoading nor hideLoading is stored, so a view that attaches afterwards gets
        // neither call from the queue.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.hideLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.hideBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun disableButton(view: View, canDisable: Boolean) {
        // The View argument travels inside the command but, under SkipStrategy, is not kept past
        // this call.
        val command = DisableButtonCommand(view, canDisable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.disableButton(view, canDisable)
        }
        viewCommands.afterApply(command)
    }

    /**
     * arg0 and arg1 match disableButton's view and canDisable, in that order.
     */
    inner class DisableButtonCommand(
        val arg0: View,
        val arg1: Boolean
    ) : ViewCommand<CardBindingView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: CardBindingView) {
            view.disableButton(arg0, arg1)
        }

    }

    inner class HideBluetoothLoadingCommand : ViewCommand<CardBindingView>(
        "hideBluetoothLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.hideBluetoothLoading()
        }

    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<CardBindingView>(
        "showBluetoothLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showBluetoothLoading()
        }

    }

    /**
     * Skip commands are built and handed to the strategy, but nothing records them, so their apply
     * never runs from the queue.
     */
    inner class HideLoadingCommand : ViewCommand<CardBindingView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: CardBindingView) {
            view.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<CardBindingView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: CardBindingView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<CardBindingView>(
        "showBadGatewayError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<CardBindingView>(
        "showInternalServerError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showInternalServerError()
        }

    }

    inner class ShowNotFoundErrorCommand : ViewCommand<CardBindingView>(
        "showNotFoundError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showNotFoundError()
        }

    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<CardBindingView>(
        "showAuthorizationError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showAuthorizationError()
        }

    }

    inner class ShowErrorCommand(
        val arg0: String
    ) : ViewCommand<CardBindingView>("showError", SkipStrategy::class.java) {
        override fun apply(view: CardBindingView) {
            view.showError(arg0)
        }

    }

    inner class ShowUnknownErrorCommand : ViewCommand<CardBindingView>(
        "showUnknownError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showUnknownError()
        }

    }

    inner class ShowNetworkErrorCommand : ViewCommand<CardBindingView>(
        "showNetworkError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: CardBindingView) {
            view.showNetworkError()
        }

    }

    inner class ShowCardErrorCommand(
        val arg0: String
    ) : ViewCommand<CardBindingView>("showCardError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CardBindingView) {
            view.showCardError(arg0)
        }

    }

    inner class CardBindingCompleteCommand(
        val arg0: Boolean
    ) : ViewCommand<CardBindingView>("cardBindingComplete", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CardBindingView) {
            view.cardBindingComplete(arg0)
        }

    }

    /**
     * A 3DS request is delivered once: if no view is attached it waits for the next view, and it
     * is not replayed to a view that reattaches afterwards.
     */
    inner class Run3DsCommand(
        val arg0: Boolean,
        val arg1: String,
        val arg2: String,
        val arg3: String
    ) : ViewCommand<CardBindingView>("run3Ds", OneExecutionStateStrategy::class.java) {
        /**
         * The arguments map in run3Ds order: needSecure3D, acsUrl, paReq, md.
         */
        override fun apply(view: CardBindingView) {
            view.run3Ds(arg0, arg1, arg2, arg3)
        }

    }

}
