/*
 * Moxy view state for the packets screen: the presenter calls these methods instead of a real
 * view, and each call is turned into a command object, recorded according to its strategy, then
 * forwarded to every attached view. When a view attaches later, Moxy replays the recorded queue to
 * it, so list data and the attention dialog reappear after recreation. Skip-strategy commands are
 * never recorded, so loading spinners, error messages, the card dialog and button toggles reach
 * only views attached at call time. The methods past the first four are the inherited view methods
 * and follow the same pattern.
 */
package ru.altavan.app.ui.main.wallet.fragment.packets

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.BonusesPacketsResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.PaymentRepository

/**
 * The backtick name with two dollar signs is the name Moxy looks up for a view's state class, so
 * renaming it breaks the binding to PacketsView.
 */
class `PacketsView$$State` : MvpViewState<PacketsView>(), PacketsView {

    override fun showBonusesPackets(bonusesPackets: List<BonusesPacketsResponse>) {
        // The command carries the call's arguments so the same call can be replayed later through
        // apply.
        val cmd = ShowBonusesPacketsCommand(bonusesPackets)
        // Recording happens before the attached-view check, so a call made while no view is
        // attached is still queued for the next view.
        viewCommands.beforeApply(cmd)
        // With no attached view the method returns here and afterApply is not called for this
        // command.
        if (hasNotView()) return
        // Every attached view gets the same call; normally there is one, but Moxy allows several.
        for (v in views) {
            v.showBonusesPackets(bonusesPackets)
        }
        // Lets the strategy update the queue once views have received the command.
        viewCommands.afterApply(cmd)
    }

    /**
     * The tag string and AddToEndSingle mean a newer packets list replaces the queued one, so a
     * reattached view gets only the latest list.
     */
    inner class ShowBonusesPacketsCommand(val bonusesPackets: List<BonusesPacketsResponse>) : ViewCommand<PacketsView>("showBonusesPackets", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showBonusesPackets(bonusesPackets)
        }
    }

    /**
     * Same flow as the packets list, with one queued cards list kept under its own tag.
     */
    override fun showBindingCards(cardsResponse: List<CardsResponse>) {
        val cmd = ShowBindingCardsCommand(cardsResponse)
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showBindingCards(cardsResponse)
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowBindingCardsCommand(val cardsResponse: List<CardsResponse>) : ViewCommand<PacketsView>("showBindingCards", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showBindingCards(cardsResponse)
        }
    }

    /**
     * Dialog request for one packet; packageId, packageCost and walletType are forwarded as-is.
     */
    override fun showCardSelectorDialog(packageId: String, packageCost: Double, walletType: WalletType) {
        val cmd = ShowCardSelectorDialogCommand(packageId, packageCost, walletType)
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showCardSelectorDialog(packageId, packageCost, walletType)
        }
        viewCommands.afterApply(cmd)
    }

    /**
     * SkipStrategy leaves the queue unchanged, so the dialog shows only on views attached now and
     * is lost if none are.
     */
    inner class ShowCardSelectorDialogCommand(val packageId: String, val packageCost: Double, val walletType: WalletType) : ViewCommand<PacketsView>("showCardSelectorDialog", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showCardSelectorDialog(packageId, packageCost, walletType)
        }
    }

    /**
     * Unlike the other dialog this one is queued, so the latest solvency status is shown again
     * after the view is recreated.
     */
    override fun showAttentionDialog(status: PaymentRepository.SolvencyStatus) {
        val cmd = ShowAttentionDialogCommand(status)
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showAttentionDialog(status)
        }
        viewCommands.afterApply(cmd)
    }

    /**
     * Only the most recent attention command is kept; calling it twice with different statuses
     * replays only the second.
     */
    inner class ShowAttentionDialogCommand(val status: PaymentRepository.SolvencyStatus) : ViewCommand<PacketsView>("showAttentionDialog", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showAttentionDialog(status)
        }
    }

    /**
     * Error methods from here on are all skipped: an error shown while the screen is detached is
     * dropped instead of shown later.
     */
    override fun showNetworkError() {
        val cmd = ShowNetworkErrorCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showNetworkError()
        }
        viewCommands.afterApply(cmd)
    }

    /**
     * No arguments, so apply just repeats the call on the given view.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<PacketsView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showNetworkError()
        }
    }

    override fun showUnknownError() {
        val cmd = ShowUnknownErrorCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showUnknownError()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<PacketsView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showUnknownError()
        }
    }

    /**
     * The message text is forwarded unchanged; nothing here checks it for empty or null-like
     * content.
     */
    override fun showError(message: String) {
        val cmd = ShowErrorCommand(message)
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showError(message)
        }
        viewCommands.afterApply(cmd)
    }

    /**
     * Skipped like the other errors, so the message is never replayed to a newly attached view.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<PacketsView>("showError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showError(message)
        }
    }

    override fun showAuthorizationError() {
        val cmd = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showAuthorizationError()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<PacketsView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showAuthorizationError()
        }
    }

    override fun showNotFoundError() {
        val cmd = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showNotFoundError()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<PacketsView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showNotFoundError()
        }
    }

    override fun showInternalServerError() {
        val cmd = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showInternalServerError()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<PacketsView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showInternalServerError()
        }
    }

    override fun showBadGatewayError() {
        val cmd = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showBadGatewayError()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<PacketsView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showBadGatewayError()
        }
    }

    /**
     * The loading indicators are skipped too, so a view attached between showLoading and
     * hideLoading does not see the spinner.
     */
    override fun showLoading() {
        val cmd = ShowLoadingCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showLoading()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowLoadingCommand : ViewCommand<PacketsView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showLoading()
        }
    }

    /**
     * Because hideLoading is also skipped, a view that missed showLoading never gets a stray hide
     * either.
     */
    override fun hideLoading() {
        val cmd = HideLoadingCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.hideLoading()
        }
        viewCommands.afterApply(cmd)
    }

    inner class HideLoadingCommand : ViewCommand<PacketsView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.hideLoading()
        }
    }

    /**
     * Bluetooth loading uses its own pair of commands, separate from the general loading pair.
     */
    override fun showBluetoothLoading() {
        val cmd = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.showBluetoothLoading()
        }
        viewCommands.afterApply(cmd)
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<PacketsView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.showBluetoothLoading()
        }
    }

    /**
     * Matches showBluetoothLoading; each is forwarded independently with no pairing check.
     */
    override fun hideBluetoothLoading() {
        val cmd = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.hideBluetoothLoading()
        }
        viewCommands.afterApply(cmd)
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<PacketsView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * The caller passes the actual View to toggle; this state forwards it to each attached view
     * without touching it.
     */
    override fun disableButton(buttonView: View, disable: Boolean) {
        val cmd = DisableButtonCommand(buttonView, disable)
        viewCommands.beforeApply(cmd)
        if (hasNotView()) return
        for (v in views) {
            v.disableButton(buttonView, disable)
        }
        viewCommands.afterApply(cmd)
    }

    /**
     * SkipStrategy means the command is not kept after the call, so the View it holds is not
     * replayed to a later view.
     */
    inner class DisableButtonCommand(val buttonView: View, val disable: Boolean) : ViewCommand<PacketsView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: PacketsView) {
            view.disableButton(buttonView, disable)
        }
    }
}
