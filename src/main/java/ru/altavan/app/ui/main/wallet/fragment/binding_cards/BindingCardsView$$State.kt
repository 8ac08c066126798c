/*
 * Implements BindingCardsView as Moxy's view state. Each call wraps its arguments in a command,
 * records it with viewCommands.beforeApply, forwards the call to every attached view, then calls
 * afterApply. Commands using AddToEndSingleStrategy are kept, so a view that attaches later has
 * them replayed, and only the newest command of each tag survives. SkipStrategy commands are not
 * kept and reach only views attached at call time. With no view attached, a call returns right
 * after recording, so skipped commands are lost.
 */
package ru.altavan.app.ui.main.wallet.fragment.binding_cards

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.CardsResponse

/**
 * The presenter's viewState is an instance of this class, built by
 * BindingCardsPresenter$$ViewStateProvider; views and viewCommands come from MvpViewState.
 */
open class `BindingCardsView$$State` : MvpViewState<BindingCardsView>(), BindingCardsView {
    /**
     * Stores the list as the single showBindingCards command, replacing any earlier one, so a
     * reattached view sees only the latest cards.
     */
    override fun showBindingCards(cards: List<CardsResponse>) {
        val command = ShowBindingCardsCommand(cards)
        viewCommands.beforeApply(command)
        // With no view attached, beforeApply has still recorded the command, so kept strategies
        // replay it when a view attaches.
        if (hasNotView()) return
        for (view in views) {
            view.showBindingCards(cards)
        }
        // Lets the command's strategy adjust the queue after the views have run the call.
        viewCommands.afterApply(command)
    }

    /**
     * Kept like the card list, so a view that attaches later is sent deleteCardSuccess again.
     */
    override fun deleteCardSuccess() {
        val command = DeleteCardSuccessCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.deleteCardSuccess()
        }
        viewCommands.afterApply(command)
    }

    /**
     * This method and the other error methods below use SkipStrategy, so a message raised while no
     * view is attached is dropped rather than queued.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(command)
    }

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
     * The text travels in the command, but SkipStrategy never replays it.
     */
    override fun showError(s: String) {
        val command = ShowErrorCommand(s)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showError(s)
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
     * Loading commands are skipped too, so a view that attaches mid-request does not get
     * showLoading replayed.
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
     * The presenter's dispatchOnStop and requestBindingCards depend on this call reaching the
     * views attached at that moment.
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
     * The Bluetooth loading pair follows the same skip rule as the plain loading pair.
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

    /**
     * The View reference is held only by this command, which SkipStrategy does not store.
     */
    override fun disableButton(button: View, disabled: Boolean) {
        val command = DisableButtonCommand(button, disabled)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.disableButton(button, disabled)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The tag showBindingCards lets AddToEndSingleStrategy find and replace the previous card-list
     * command.
     */
    inner class ShowBindingCardsCommand(val cards: List<CardsResponse>) :
        ViewCommand<BindingCardsView>("showBindingCards", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showBindingCards(cards)
        }
    }

    /**
     * Carries no data; its tag keeps at most one pending deleteCardSuccess.
     */
    inner class DeleteCardSuccessCommand :
        ViewCommand<BindingCardsView>("deleteCardSuccess", AddToEndSingleStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.deleteCardSuccess()
        }
    }

    /**
     * apply serves replay from the queue, but SkipStrategy never queues this command, so the
     * direct call in showNetworkError is its only delivery.
     */
    inner class ShowNetworkErrorCommand :
        ViewCommand<BindingCardsView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand :
        ViewCommand<BindingCardsView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showUnknownError()
        }
    }

    inner class ShowErrorCommand(val message: String) :
        ViewCommand<BindingCardsView>("showError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showError(message)
        }
    }

    inner class ShowAuthorizationErrorCommand :
        ViewCommand<BindingCardsView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand :
        ViewCommand<BindingCardsView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand :
        ViewCommand<BindingCardsView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand :
        ViewCommand<BindingCardsView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showBadGatewayError()
        }
    }

    /**
     * Same skip pattern as the error commands, so the loading state is not restored on reattach.
     */
    inner class ShowLoadingCommand : ViewCommand<BindingCardsView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<BindingCardsView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand :
        ViewCommand<BindingCardsView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand :
        ViewCommand<BindingCardsView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * Holds button and disabled so that apply can repeat the exact call.
     */
    inner class DisableButtonCommand(val button: View, val disabled: Boolean) :
        ViewCommand<BindingCardsView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: BindingCardsView) {
            view.disableButton(button, disabled)
        }
    }
}
