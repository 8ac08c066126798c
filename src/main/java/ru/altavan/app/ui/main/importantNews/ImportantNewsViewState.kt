/*
 * Buffers every ImportantNewsView call so that the dialog receives it now, or when it next
 * attaches. Each method wraps its arguments in a command and lets the command queue record it
 * according to the command's strategy. It returns early if no view is attached; otherwise it calls
 * the same method on each attached view and then lets the queue apply the strategy's after-rules.
 * Under Moxy's strategies, AddToEndSingle keeps only the newest command of a type for replay,
 * OneExecution keeps a command until it has run once, and Skip never keeps it.
 */
package ru.altavan.app.ui.main.importantNews

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.ImportantNews

class `ImportantNewsView$$State` : MvpViewState<ImportantNewsView>(), ImportantNewsView {

    /**
     * showNews is the one method this view adds; the other overrides cover calls declared on the
     * base dialog view.
     */
    override fun showNews(news: ImportantNews) {
        val command = ShowNewsCommand(news)
        // Recording happens before the attachment check. A news item sent while no dialog is
        // attached therefore waits in the queue and is applied when a view attaches.
        viewCommands.beforeApply(command)
        // Returning here also skips afterApply, which leaves a one-execution command queued until
        // it has actually run.
        if (hasNotView()) return

        views.forEach { view ->
            view.showNews(news)
        }

        // For OneExecution this removes the command now that it has run, so a recreated dialog
        // does not get the news again from the queue. Repeat delivery after recreation instead
        // comes from onViewCreated calling onAttach again.
        viewCommands.afterApply(command)
    }

    /**
     * The base view's methods follow the same steps; only their strategy, fixed in the command
     * classes below, differs.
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

    override fun showLoading(isLoading: Boolean) {
        val command = ShowLoadingCommand(isLoading)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { view ->
            view.showLoading(isLoading)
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

    override fun closeDialog() {
        val command = CloseDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { view ->
            view.closeDialog()
        }

        viewCommands.afterApply(command)
    }

    override fun showBluetoothProgress(need: Boolean) {
        val command = ShowBluetoothProgressCommand(need)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { view ->
            view.showBluetoothProgress(need)
        }

        viewCommands.afterApply(command)
    }

    override fun showLocationError() {
        val command = ShowLocationErrorCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        views.forEach { view ->
            view.showLocationError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds the news item so it can be applied to a view later; its strategy matches the
     * annotation on showNews.
     */
    inner class ShowNewsCommand(val news: ImportantNews) : ViewCommand<ImportantNewsView>("showNews", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showNews(news)
        }
    }

    /**
     * Skip: like the bad-gateway, internal-server and not-found commands, an authorization error
     * reaches only views attached at call time and is never replayed.
     */
    inner class ShowAuthorizationErrorCommand : ViewCommand<ImportantNewsView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showAuthorizationError()
        }
    }

    /**
     * OneExecution: an error message is kept only until a view has shown it once.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<ImportantNewsView>("showError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showError(message)
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<ImportantNewsView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<ImportantNewsView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<ImportantNewsView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showNotFoundError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<ImportantNewsView>("showNetworkError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<ImportantNewsView>("showUnknownError", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showUnknownError()
        }
    }

    /**
     * AddToEndSingle keeps only the latest loading command, so a view attaching later sees just
     * the last isLoading value and not each toggle.
     */
    inner class ShowLoadingCommand(val isLoading: Boolean) : ViewCommand<ImportantNewsView>("showLoading", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showLoading(isLoading)
        }
    }

    /**
     * Also AddToEndSingle, so a close request made while no view is attached is replayed on the
     * next attach.
     */
    inner class CloseDialogCommand : ViewCommand<ImportantNewsView>("closeDialog", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.closeDialog()
        }
    }

    /**
     * Bluetooth progress and location error are replayed on each attach. The dialog's overrides
     * for both are empty, so nothing shows.
     */
    inner class ShowBluetoothProgressCommand(val need: Boolean) : ViewCommand<ImportantNewsView>("showBluetoothProgress",
                                                                                                 AddToEndSingleStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showBluetoothProgress(need)
        }
    }

    inner class ShowLocationErrorCommand : ViewCommand<ImportantNewsView>("showLocationError",
                                                                                                 AddToEndSingleStrategy::class.java) {
        override fun apply(view: ImportantNewsView) {
            view.showLocationError()
        }
    }

}
