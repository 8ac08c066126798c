/*
 * Records presenter calls to a TransactionsView and forwards them to the views attached at that
 * moment, so that a view attaching later can be brought up to date. Each public method wraps its
 * arguments in a command and hands it to viewCommands. It returns early if no view is attached;
 * otherwise it calls the same method on every attached view and then reports the command as
 * applied. The strategy class each command carries decides, through Moxy, whether that command is
 * kept, replaced or dropped from the replay list. A newly attached view gets the commands in the
 * order they remain in that list.
 */
package ru.altavan.app.ui.main.wallet.fragment.transactions

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.Transaction
import ru.altavan.app.data.api.model.TransactionReceipt

/**
 * Stands in for the TransactionsView that a presenter talks to. It implements both the screen
 * methods and the inherited BaseView error, loading and button methods, each with the same
 * record-then-deliver sequence.
 */
class `TransactionsView$$State` : MvpViewState<TransactionsView>(), TransactionsView {

    override fun addData(transactions: List<Transaction>) {
        val command = AddDataCommand(transactions)
        // Recording happens before the attachment check, so the strategy sees every call even
        // while no view is attached. For AddToEndSingleStrategy an earlier command of the same
        // kind is removed and this one goes to the end: after clearData, addData(page1),
        // addData(page2) the list holds clearData, addData(page2).
        viewCommands.beforeApply(command)

        // With no view attached the method stops here and afterApply is never called. The command
        // stays wherever beforeApply put it and is replayed on attach if its strategy kept it.
        if (hasNotView()) return

        // Several views can be attached at once, and each one receives the call.
        views.forEach { view ->
            view.addData(transactions)
        }

        // Lets the strategy act after delivery; OneExecutionStateStrategy uses this step to remove
        // its command, so it is not replayed again.
        viewCommands.afterApply(command)
    }

    override fun showNoHistory() {
        val command = ShowNoHistoryCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showNoHistory()
        }

        viewCommands.afterApply(command)
    }

    override fun showNoConnectionError() {
        val command = ShowNoConnectionErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showNoConnectionError()
        }

        viewCommands.afterApply(command)
    }

    override fun clearData() {
        val command = ClearDataCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.clearData()
        }

        viewCommands.afterApply(command)
    }

    /**
     * If called while detached, the OneExecutionStateStrategy command waits in the list, is shown
     * once to the next attached view, and is then removed. If called while attached, it is shown
     * and removed at once.
     */
    override fun showReceipt(receipt: TransactionReceipt) {
        val command = ShowReceiptCommand(receipt)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showReceipt(receipt)
        }

        viewCommands.afterApply(command)
    }

    /**
     * SkipStrategy keeps nothing, so an error reported while no view is attached is lost and never
     * replayed.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showError(message)
        }

        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The button View and the flag are passed unchanged to every attached view.
     */
    override fun disableButton(button: View, enabled: Boolean) {
        val command = DisableButtonCommand(button, enabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { view ->
            view.disableButton(button, enabled)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds the page of transactions so the same list can be delivered again on replay; the
     * "addData" string is the command's tag.
     */
    inner class AddDataCommand(
            val transactions: List<Transaction>
    ) : ViewCommand<TransactionsView>("addData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.addData(transactions)
        }
    }

    /**
     * Only the latest showNoHistory stays in the replay list, so repeated calls do not stack up.
     */
    inner class ShowNoHistoryCommand : ViewCommand<TransactionsView>("showNoHistory", AddToEndSingleStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showNoHistory()
        }
    }

    inner class ShowNoConnectionErrorCommand : ViewCommand<TransactionsView>("showNoConnectionError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showNoConnectionError()
        }
    }

    /**
     * Order in the replay list decides the result: addData then clearData replays as add then
     * clear, leaving the view empty. clearData then addData replays as clear then add, leaving the
     * page shown.
     */
    inner class ClearDataCommand : ViewCommand<TransactionsView>("clearData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.clearData()
        }
    }

    /**
     * The receipt travels with the command, so a view attaching later can still show it once.
     */
    inner class ShowReceiptCommand(
            val receipt: TransactionReceipt
    ) : ViewCommand<TransactionsView>("showReceipt", OneExecutionStateStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showReceipt(receipt)
        }
    }

    /**
     * The error commands from here on carry SkipStrategy and reach only views attached at the
     * moment of the call.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<TransactionsView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<TransactionsView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showUnknownError()
        }
    }

    inner class ShowErrorCommand(
            val message: String
    ) : ViewCommand<TransactionsView>("showError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showError(message)
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<TransactionsView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<TransactionsView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<TransactionsView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<TransactionsView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showBadGatewayError()
        }
    }

    /**
     * Loading commands also use SkipStrategy, so a view attaching after showLoading or hideLoading
     * gets neither replayed and keeps whatever loading state it starts with.
     */
    inner class ShowLoadingCommand : ViewCommand<TransactionsView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<TransactionsView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<TransactionsView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<TransactionsView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * The field named view holds the Android button, not the TransactionsView.
     */
    inner class DisableButtonCommand(
            val view: View,
            val enabled: Boolean
    ) : ViewCommand<TransactionsView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: TransactionsView) {
            // this.view is required because the apply parameter, also named view, shadows the
            // field. Without it the TransactionsView would be passed where an Android View is
            // expected, and the call would not compile.
            view.disableButton(this.view, enabled)
        }
    }

}
