/*
 * Records each CardView call as a command and forwards it to every attached view, so that a view
 * attaching later can be brought up to date. Each method builds its command, lets the command's
 * strategy update the stored queue in beforeApply, calls the method on each attached view, then
 * calls afterApply. When no view is attached the method returns before afterApply, and the command
 * survives only if its strategy stored it. Loading and error commands are dropped when no view
 * sees them, disableButton is held until delivered once, and showSuccess stays queued as the
 * latest result.
 */
package ru.altavan.app.ui.main.wallet.fragment.card

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.WalletType

class `CardView$$State` : MvpViewState<CardView>(), CardView {

    /**
     * beforeApply runs before the attached-view check, so the command is queued even when no view
     * exists. The early return skips afterApply, which lets a one-shot command wait for its view.
     */
    override fun showSuccess(walletType: WalletType) {
        val command: ViewCommand<CardView> = ShowSuccessCommand(walletType)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showSuccess(walletType)
        }
        viewCommands.afterApply(command)
    }

    override fun showNetworkError() {
        val command: ViewCommand<CardView> = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command: ViewCommand<CardView> = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showUnknownError()
        }
        viewCommands.afterApply(command)
    }

    override fun showError(error: String) {
        val command: ViewCommand<CardView> = ShowErrorCommand(error)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showError(error)
        }
        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command: ViewCommand<CardView> = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showAuthorizationError()
        }
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command: ViewCommand<CardView> = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showNotFoundError()
        }
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command: ViewCommand<CardView> = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showInternalServerError()
        }
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command: ViewCommand<CardView> = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Under the Skip strategy, a showLoading made while detached is dropped, so a view that
     * attaches during a request gets no spinner from this call.
     */
    override fun showLoading() {
        val command: ViewCommand<CardView> = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command: ViewCommand<CardView> = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.hideLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command: ViewCommand<CardView> = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.showBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command: ViewCommand<CardView> = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view!!.hideBluetoothLoading()
        }
        viewCommands.afterApply(command)
    }

    /**
     * A payment both disables and re-enables the button through this method. The two commands are
     * queued separately, so a view that attaches after both gets them in call order.
     */
    override fun disableButton(view: View, disable: Boolean) {
        val command: ViewCommand<CardView> = DisableButtonCommand(view, disable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // The loop variable is v because view already names the button parameter, which is passed
        // unchanged to each attached view.
        for (v in views) {
            v!!.disableButton(view, disable)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Delivered once: a command given while no view is attached, such as the re-enable at the end
     * of a payment, waits for the next view and holds the button until then.
     */
    class DisableButtonCommand(val buttonView: View, val disable: Boolean) : ViewCommand<CardView>("disableButton", OneExecutionStateStrategy::class.java) {
        /**
         * This runs when a queued disable or re-enable is replayed on a newly attached view, and
         * it uses the button reference captured at call time.
         */
        override fun apply(view: CardView) {
            view.disableButton(buttonView, disable)
        }
    }

    /**
     * Skip keeps nothing in the queue, so a view that attaches after this call never receives it.
     */
    class HideBluetoothLoadingCommand : ViewCommand<CardView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.hideBluetoothLoading()
        }
    }

    class ShowBluetoothLoadingCommand : ViewCommand<CardView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showBluetoothLoading()
        }
    }

    class HideLoadingCommand : ViewCommand<CardView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.hideLoading()
        }
    }

    class ShowLoadingCommand : ViewCommand<CardView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showLoading()
        }
    }

    class ShowBadGatewayErrorCommand : ViewCommand<CardView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showBadGatewayError()
        }
    }

    class ShowInternalServerErrorCommand : ViewCommand<CardView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showInternalServerError()
        }
    }

    class ShowNotFoundErrorCommand : ViewCommand<CardView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showNotFoundError()
        }
    }

    class ShowAuthorizationErrorCommand : ViewCommand<CardView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showAuthorizationError()
        }
    }

    /**
     * The message travels inside the command, but under the Skip strategy it reaches only the
     * views attached at the moment of the call.
     */
    class ShowErrorCommand(val error: String) : ViewCommand<CardView>("showError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showError(error)
        }
    }

    class ShowUnknownErrorCommand : ViewCommand<CardView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showUnknownError()
        }
    }

    class ShowNetworkErrorCommand : ViewCommand<CardView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showNetworkError()
        }
    }

    /**
     * The tag and the AddToEndSingle strategy keep only the newest ShowSuccessCommand in the
     * queue, and it stays there, so every view that attaches later is shown the last success
     * again.
     */
    class ShowSuccessCommand(val walletType: WalletType) : ViewCommand<CardView>("showSuccess", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CardView) {
            view.showSuccess(walletType)
        }
    }
}
