/*
 * Moxy view state for the news screen. It implements NewsView itself, so the presenter calls it in
 * place of a real view. Each call is wrapped in a ViewCommand, queued, forwarded to every attached
 * view, then handed back to the queue. The command's strategy decides whether it is kept for
 * replay. The news list is kept as the latest single entry. Loading, error and button commands use
 * SkipStrategy and are not replayed to views that attach later.
 */
package ru.altavan.app.ui.main.news

import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.News

/**
 * Each override follows the same three steps, so a new NewsView method needs both an override here
 * and a matching inner command class with a strategy.
 */
class `NewsView$$State` : MvpViewState<NewsView>(), NewsView {
    override fun showNews(data: List<News>) {
        val command = ShowNewsCommand(data)
        // beforeApply runs before the attached-view check so the strategy can record the command
        // even when no view is attached; with AddToEndSingleStrategy, calling showNews(listA) then
        // showNews(listB) leaves only the listB command for replay.
        viewCommands.beforeApply(command)

        // With no view attached the call stops here; only commands the strategy kept in the queue
        // reach a view when it attaches later.
        if (hasNotView()) {
            return
        }

        // Every attached view gets the same call, not just the first one.
        for (view in views) {
            view.showNews(data)
        }

        // afterApply lets the strategy act once delivery is done; it does not run on the early
        // return above.
        viewCommands.afterApply(command)
    }

    override fun showNetworkError() {
        // Error commands are built like the others, but under SkipStrategy nothing is kept, so an
        // error raised while no view is attached is not shown later.
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showError(message)
        }

        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun disableButton(button: View, disable: Boolean) {
        // The command holds the View passed in; under SkipStrategy it is not kept in the queue, so
        // the View is not replayed to a later view.
        val command = DisableButtonCommand(button, disable)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.disableButton(button, disable)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Under AddToEndSingleStrategy a newer showNews command replaces an older one in the queue, so
     * at most one news list waits for replay.
     */
    inner class ShowNewsCommand(val news: List<News>) :
        ViewCommand<NewsView>("showNews", AddToEndSingleStrategy::class.java) {
        /**
         * Replay hands over the list captured when showNews was called, not a fresh one.
         */
        override fun apply(view: NewsView) {
            view.showNews(news)
        }
    }

    inner class ShowNetworkErrorCommand :
        ViewCommand<NewsView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand :
        ViewCommand<NewsView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showUnknownError()
        }
    }

    inner class ShowErrorCommand(val message: String) :
        ViewCommand<NewsView>("showError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showError(message)
        }
    }

    inner class ShowAuthorizationErrorCommand :
        ViewCommand<NewsView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand :
        ViewCommand<NewsView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand :
        ViewCommand<NewsView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand :
        ViewCommand<NewsView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowLoadingCommand :
        ViewCommand<NewsView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showLoading()
        }
    }

    inner class HideLoadingCommand :
        ViewCommand<NewsView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand :
        ViewCommand<NewsView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand :
        ViewCommand<NewsView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * Both arguments are captured so that applying the command repeats the exact original call.
     */
    inner class DisableButtonCommand(val button: View, val disable: Boolean) :
        ViewCommand<NewsView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: NewsView) {
            view.disableButton(button, disable)
        }
    }
}
