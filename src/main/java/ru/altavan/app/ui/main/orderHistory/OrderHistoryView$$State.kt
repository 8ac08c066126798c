/*
 * Records each call on the order history screen as a Moxy view command and forwards it to every
 * attached view, so that a view attaching later can be replayed the commands still held in the
 * queue. Each method builds a command carrying its arguments and hands it to
 * viewCommands.beforeApply, where the command's strategy decides whether it is queued. If no view
 * is attached the method stops there; otherwise it calls the same method on each view and then
 * afterApply. The four commands for methods declared in OrderHistoryView use
 * AddToEndSingleStrategy, and all others use SkipStrategy, so they reach only views attached at
 * call time.
 */
package ru.altavan.app.ui.main.orderHistory

import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.Order

// Moxy locates the view state by this class name
class `OrderHistoryView$$State` : MvpViewState<OrderHistoryView>(), OrderHistoryView {
    /**
     * AddDataCommand keeps the same list object it is given, and AddToEndSingleStrategy keeps only
     * the latest addData command. A view that reattaches is therefore replayed just the last batch
     * passed in, as that list stands at replay time, not every batch added before.
     */
    override fun addData(orders: MutableList<Order>) {
        val command = AddDataCommand(orders)
        // The queue is updated before the view check, so a call made while no view is attached is
        // still stored for replay when its strategy keeps it.
        viewCommands.beforeApply(command)
        // Returning here also skips afterApply, so afterApply only runs for calls that actually
        // reached a view.
        if (hasNotView()) return
        views.forEach { it.addData(orders) }
        viewCommands.afterApply(command)
    }

    override fun showOrderSummary() {
        val command = ShowOrderSummaryCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOrderSummary() }
        viewCommands.afterApply(command)
    }

    override fun showNoHistory() {
        val command = ShowNoHistoryCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showNoHistory() }
        viewCommands.afterApply(command)
    }

    override fun showNoConnectionError() {
        val command = ShowNoConnectionErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showNoConnectionError() }
        viewCommands.afterApply(command)
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showNetworkError() }
        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showUnknownError() }
        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showError(message) }
        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showAuthorizationError() }
        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showNotFoundError() }
        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showInternalServerError() }
        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showBadGatewayError() }
        viewCommands.afterApply(command)
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoading() }
        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideLoading() }
        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showBluetoothLoading() }
        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideBluetoothLoading() }
        viewCommands.afterApply(command)
    }

    /**
     * The button View travels inside the command, but SkipStrategy means the command is not
     * queued, so the reference is not held after this call.
     */
    override fun disableButton(view: View, flag: Boolean) {
        val command = DisableButtonCommand(view, flag)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.disableButton(view, flag) }
        viewCommands.afterApply(command)
    }

    /**
     * The property `view` (the button) shadows the apply parameter `view` (the screen), which is
     * why apply reads `this.view` for the button and the bare name for the target.
     */
    inner class DisableButtonCommand(val view: View, val flag: Boolean) : ViewCommand<OrderHistoryView>(
        "disableButton", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.disableButton(this.view, flag)
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<OrderHistoryView>(
        "hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * Loading show and hide are both skipped rather than queued, so a view attached after
     * showLoading gets no loading indicator replayed.
     */
    inner class ShowBluetoothLoadingCommand : ViewCommand<OrderHistoryView>(
        "showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<OrderHistoryView>(
        "hideLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.hideLoading()
        }
    }

    /**
     * Like every SkipStrategy command here, this runs only on views attached when it is issued and
     * is never replayed.
     */
    inner class ShowLoadingCommand : ViewCommand<OrderHistoryView>(
        "showLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<OrderHistoryView>(
        "showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<OrderHistoryView>(
        "showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<OrderHistoryView>(
        "showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<OrderHistoryView>(
        "showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showAuthorizationError()
        }
    }

    /**
     * The message string is carried so apply can pass it on unchanged.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<OrderHistoryView>(
        "showError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<OrderHistoryView>(
        "showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<OrderHistoryView>(
        "showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showNetworkError()
        }
    }

    /**
     * This is the only error command kept for replay; a newer showNoConnectionError replaces the
     * older one in the queue, while the other errors use SkipStrategy.
     */
    inner class ShowNoConnectionErrorCommand : ViewCommand<OrderHistoryView>(
        "showNoConnectionError", AddToEndSingleStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showNoConnectionError()
        }
    }

    /**
     * Each AddToEndSingle command replaces only its own earlier entry, so showNoHistory and
     * showOrderSummary can both sit in the queue and be replayed in the order they were last
     * called.
     */
    inner class ShowNoHistoryCommand : ViewCommand<OrderHistoryView>(
        "showNoHistory", AddToEndSingleStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showNoHistory()
        }
    }

    inner class ShowOrderSummaryCommand : ViewCommand<OrderHistoryView>(
        "showOrderSummary", AddToEndSingleStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.showOrderSummary()
        }
    }

    /**
     * Holds the list reference given to addData, so any change made to that list before replay is
     * what the view receives.
     */
    inner class AddDataCommand(val orders: MutableList<Order>) : ViewCommand<OrderHistoryView>(
        "addData", AddToEndSingleStrategy::class.java) {
        override fun apply(view: OrderHistoryView) {
            view.addData(this.orders)
        }
    }
}
