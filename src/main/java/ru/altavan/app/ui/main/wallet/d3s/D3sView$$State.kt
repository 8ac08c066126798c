/*
 * Stands between D3sPresenter and its attached D3sView instances. Each D3sView method builds a
 * command object and passes it to viewCommands.beforeApply, so that the command's strategy can
 * keep or ignore it. When at least one view is attached, the method then calls the same method on
 * every view and reports the command through afterApply. Commands with OneExecutionStateStrategy
 * are kept until a view has run them once, so a result that arrives while the activity is detached
 * still reaches it after it attaches. SkipStrategy commands are only delivered to views present at
 * the moment of the call.
 */
package ru.altavan.app.ui.main.wallet.d3s

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

/**
 * Implements D3sView itself, so the presenter's viewState can be called exactly as if it were the
 * view.
 */
class `D3sView$$State` : MvpViewState<D3sView>(), D3sView {

    // -- Override methods ---------------------------------------------------------------------------

    override fun cardBindingComplete() {
        val command = CardBindingCompleteCommand()
        // beforeApply must run before the views are called: under OneExecutionStateStrategy it
        // queues the command, and afterApply later removes it.
        viewCommands.beforeApply(command)

        // With no view attached the call stops here; the command stays queued and is applied
        // once a view attaches.
        if (hasNotView()) return

        // Every attached view receives the call, not only the first one.
        for (view in views) {
            view.cardBindingComplete()
        }

        // afterApply runs only when the views were actually called. The early return skips it, and
        // that is what leaves a OneExecutionStateStrategy command waiting for the next attach.
        viewCommands.afterApply(command)
    }

    override fun cardBindingError(message: String) {
        // The message is stored in the command so that a replay shows the same text.
        val command = CardBindingErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.cardBindingError(message)
        }

        viewCommands.afterApply(command)
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * handleError can call this right after cardBindingError in the same pass, so two commands may
     * be queued together.
     */
    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * showError and the show and hide methods below follow the same sequence; only the command
     * built differs.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showError(message)
        }

        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * showLoading uses SkipStrategy, so a loading indicator started while no view is attached is
     * not shown on attach.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * hideLoading uses OneExecutionStateStrategy, so a hide issued while detached is still
     * delivered once a view attaches, even though the matching show was skipped.
     */
    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Both Bluetooth loading commands use SkipStrategy, unlike the showLoading and hideLoading
     * pair.
     */
    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun disableButton(button: View, enable: Boolean) {
        // The command holds a reference to the View argument.
        val command = DisableButtonCommand(button, enable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.disableButton(button, enable)
        }

        viewCommands.afterApply(command)
    }

    // -- Command classes ----------------------------------------------------------------------------

    inner class DisableButtonCommand constructor(
        val button: View,
        val enable: Boolean
    ) : ViewCommand<D3sView>("disableButton", SkipStrategy::class.java) {
        /**
         * apply is what Moxy calls when it replays a queued command to a newly attached view; it
         * repeats the direct call with the stored arguments.
         */
        override fun apply(mvpView: D3sView) {
            mvpView.disableButton(button, enable)
        }
    }

    /**
     * Commands using SkipStrategy are not replayed to a view attached later.
     */
    inner class HideBluetoothLoadingCommand :
            ViewCommand<D3sView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand :
            ViewCommand<D3sView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand :
            ViewCommand<D3sView>("hideLoading", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.hideLoading()
        }
    }

    inner class ShowLoadingCommand :
            ViewCommand<D3sView>("showLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showLoading()
        }
    }

    /**
     * The error commands from here on use OneExecutionStateStrategy, so each error raised while
     * detached is delivered once after a view attaches.
     */
    inner class ShowBadGatewayErrorCommand :
            ViewCommand<D3sView>("showBadGatewayError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand :
            ViewCommand<D3sView>("showInternalServerError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand :
            ViewCommand<D3sView>("showNotFoundError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand :
            ViewCommand<D3sView>("showAuthorizationError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showAuthorizationError()
        }
    }

    inner class ShowErrorCommand constructor(val message: String) :
            ViewCommand<D3sView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand :
            ViewCommand<D3sView>("showUnknownError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand :
            ViewCommand<D3sView>("showNetworkError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.showNetworkError()
        }
    }

    /**
     * Carries the server message, so a replayed cardBindingError shows the same text.
     */
    inner class CardBindingErrorCommand constructor(val message: String) :
            ViewCommand<D3sView>("cardBindingError", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.cardBindingError(message)
        }
    }

    /**
     * With OneExecutionStateStrategy, a completion received while the activity is detached still
     * sets its result and finishes it after it reattaches.
     */
    inner class CardBindingCompleteCommand :
            ViewCommand<D3sView>("cardBindingComplete", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: D3sView) {
            mvpView.cardBindingComplete()
        }
    }
}
