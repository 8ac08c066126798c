/*
 * Implements UserRequestsView as a Moxy view state that sits between the presenter and any
 * attached views. Each method wraps its arguments in a ViewCommand and hands it to
 * viewCommands.beforeApply. If at least one view is attached, it then forwards the call to each
 * view and calls afterApply. The strategy named in each command decides what happens to it:
 * showUserRequests uses AddToEndSingleStrategy, so the latest list is kept and replayed to a view
 * that attaches later, while every other command uses SkipStrategy and is not kept. The error,
 * loading and button methods are overrides of members inherited from BaseView.
 */
package ru.altavan.app.ui.main.userRequests

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.UserEntries

class `UserRequestsView$$State` : MvpViewState<UserRequestsView>(), UserRequestsView {

    /**
     * The command is built and passed to beforeApply before the view check, so the list is stored
     * even when no view is attached, and a later view receives it on attach;
     * AddToEndSingleStrategy drops any earlier ShowUserRequestsCommand, so only the newest list is
     * replayed.
     */
    override fun showUserRequests(requests: List<UserEntries>) {
        val command = ShowUserRequestsCommand(requests)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        // Every attached view receives the same list instance, so several views can be updated by
        // one call.
        views.forEach {
            it.showUserRequests(requests)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Under SkipStrategy, beforeApply stores nothing, so a network error raised while no view is
     * attached is lost rather than shown later.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()

        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showError(message)
        }

        viewCommands.afterApply(command)
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Both loading commands use SkipStrategy, so a view that attaches after showLoading but before
     * hideLoading never receives the loading state.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Passes the target View and enabled flag straight through to each attached view; the call is
     * dropped when no view is attached.
     */
    override fun disableButton(view: View, enabled: Boolean) {
        val command = DisableButtonCommand(view, enabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.disableButton(view, enabled)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The constructor arguments are stored so that apply can repeat the call with the same View
     * and flag; the string is the tag Moxy uses to identify the command.
     */
    inner class DisableButtonCommand internal constructor(val arg0: View, val arg1: Boolean) :
        ViewCommand<UserRequestsView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.disableButton(arg0, arg1)
        }
    }

    /**
     * The command classes are inner, so each one belongs to this view state instance; apply calls
     * the matching method on whatever view it is given.
     */
    inner class HideBluetoothLoadingCommand internal constructor() :
        ViewCommand<UserRequestsView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand internal constructor() :
        ViewCommand<UserRequestsView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand internal constructor() :
        ViewCommand<UserRequestsView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.hideLoading()
        }
    }

    inner class ShowLoadingCommand internal constructor() :
        ViewCommand<UserRequestsView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand internal constructor() :
        ViewCommand<UserRequestsView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand internal constructor() :
        ViewCommand<UserRequestsView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand internal constructor() :
        ViewCommand<UserRequestsView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand internal constructor() :
        ViewCommand<UserRequestsView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showAuthorizationError()
        }
    }

    /**
     * Keeps the message so that apply repeats showError with the original text.
     */
    inner class ShowErrorCommand internal constructor(val arg0: String) :
        ViewCommand<UserRequestsView>("showError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showError(arg0)
        }
    }

    inner class ShowUnknownErrorCommand internal constructor() :
        ViewCommand<UserRequestsView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand internal constructor() :
        ViewCommand<UserRequestsView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showNetworkError()
        }
    }

    /**
     * This is the only command built with AddToEndSingleStrategy, matching the interface
     * annotation; its apply re-sends the stored list, which is how a recreated view gets its
     * content back.
     */
    inner class ShowUserRequestsCommand internal constructor(val arg0: List<UserEntries>) :
        ViewCommand<UserRequestsView>("showUserRequests", AddToEndSingleStrategy::class.java) {
        override fun apply(view: UserRequestsView) {
            view.showUserRequests(arg0)
        }
    }
}
