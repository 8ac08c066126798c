/*
 * Stands between FullRegistrationPresenter and its attached views. Every FullRegistrationView call
 * is wrapped in a ViewCommand, offered to Moxy's command queue, then applied to each attached
 * view. The two chat updates use AddToEndSingleStrategy, so the queue keeps only the newest chat
 * state and the newest message list and replays them to a view that attaches later. All other
 * calls use SkipStrategy, which keeps nothing, so an error, loading or button call made while no
 * view is attached is dropped rather than shown later.
 */
package ru.altavan.app.ui.main.fullRegistration

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.ChatState

class `FullRegistrationView$$State` : MvpViewState<FullRegistrationView>(), FullRegistrationView {
    /**
     * Each override follows the same order: build the command, let its strategy record it, stop if
     * no view is attached, call every view directly, then let the strategy adjust the queue after
     * applying.
     */
    override fun updateChatMessages(chatMessages: List<ChatMessage>?) {
        val updateChatMessagesCommand: UpdateChatMessagesCommand =
            UpdateChatMessagesCommand(chatMessages)
        // For AddToEndSingleStrategy this removes any earlier command of the same kind and appends
        // this one, so a later attach gets only the newest list.
        viewCommands.beforeApply(updateChatMessagesCommand)
        // Returning here leaves the recorded command queued, and the views receive it when one
        // attaches.
        if (hasNotView()) return
        for (view in views) {
            view.updateChatMessages(chatMessages)
        }
        // Runs only when views were present, since the early return skips it.
        viewCommands.afterApply(updateChatMessagesCommand)
    }

    /**
     * Same queueing as updateChatMessages; a null chatState is stored and replayed like any other
     * value.
     */
    override fun updateChatState(chatState: ChatState?) {
        val updateChatStateCommand: UpdateChatStateCommand = UpdateChatStateCommand(chatState)
        viewCommands.beforeApply(updateChatStateCommand)
        if (hasNotView()) return
        for (view in views) {
            view.updateChatState(chatState)
        }
        viewCommands.afterApply(updateChatStateCommand)
    }

    /**
     * SkipStrategy records nothing in beforeApply, so with no view attached this network error is
     * lost rather than shown on the next attach.
     */
    override fun showNetworkError() {
        val showNetworkErrorCommand: ShowNetworkErrorCommand = ShowNetworkErrorCommand()
        viewCommands.beforeApply(showNetworkErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(showNetworkErrorCommand)
    }

    override fun showUnknownError() {
        val showUnknownErrorCommand: ShowUnknownErrorCommand = ShowUnknownErrorCommand()
        viewCommands.beforeApply(showUnknownErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showUnknownError()
        }
        viewCommands.afterApply(showUnknownErrorCommand)
    }

    /**
     * The message is passed straight through; it is kept only inside the command object, which
     * SkipStrategy does not store.
     */
    override fun showError(message: String) {
        val showErrorCommand: ShowErrorCommand = ShowErrorCommand(message)
        viewCommands.beforeApply(showErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(showErrorCommand)
    }

    override fun showAuthorizationError() {
        val showAuthorizationErrorCommand: ShowAuthorizationErrorCommand =
            ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(showAuthorizationErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showAuthorizationError()
        }
        viewCommands.afterApply(showAuthorizationErrorCommand)
    }

    override fun showNotFoundError() {
        val showNotFoundErrorCommand: ShowNotFoundErrorCommand = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(showNotFoundErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(showNotFoundErrorCommand)
    }

    override fun showInternalServerError() {
        val showInternalServerErrorCommand: ShowInternalServerErrorCommand =
            ShowInternalServerErrorCommand()
        viewCommands.beforeApply(showInternalServerErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showInternalServerError()
        }
        viewCommands.afterApply(showInternalServerErrorCommand)
    }

    override fun showBadGatewayError() {
        val showBadGatewayErrorCommand: ShowBadGatewayErrorCommand = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(showBadGatewayErrorCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(showBadGatewayErrorCommand)
    }

    /**
     * Loading calls are not queued either, so a showLoading made with no view attached is dropped,
     * and the same holds for its hideLoading.
     */
    override fun showLoading() {
        val showLoadingCommand: ShowLoadingCommand = ShowLoadingCommand()
        viewCommands.beforeApply(showLoadingCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showLoading()
        }
        viewCommands.afterApply(showLoadingCommand)
    }

    override fun hideLoading() {
        val hideLoadingCommand: HideLoadingCommand = HideLoadingCommand()
        viewCommands.beforeApply(hideLoadingCommand)
        if (hasNotView()) return
        for (view in views) {
            view.hideLoading()
        }
        viewCommands.afterApply(hideLoadingCommand)
    }

    /**
     * Bluetooth loading has its own pair of commands, separate from showLoading and hideLoading,
     * and both are skipped when no view is attached.
     */
    override fun showBluetoothLoading() {
        val showBluetoothLoadingCommand: ShowBluetoothLoadingCommand =
            ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(showBluetoothLoadingCommand)
        if (hasNotView()) return
        for (view in views) {
            view.showBluetoothLoading()
        }
        viewCommands.afterApply(showBluetoothLoadingCommand)
    }

    override fun hideBluetoothLoading() {
        val hideBluetoothLoadingCommand: HideBluetoothLoadingCommand = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(hideBluetoothLoadingCommand)
        if (hasNotView()) return
        for (view in views) {
            view.hideBluetoothLoading()
        }
        viewCommands.afterApply(hideBluetoothLoadingCommand)
    }

    /**
     * Holds the passed button View in the command; with SkipStrategy the command is not kept in
     * the queue after this call.
     */
    override fun disableButton(button: View, disable: Boolean) {
        val disableButtonCommand: DisableButtonCommand = DisableButtonCommand(button, disable)
        viewCommands.beforeApply(disableButtonCommand)
        if (hasNotView()) return
        for (view in views) {
            view.disableButton(button, disable)
        }
        viewCommands.afterApply(disableButtonCommand)
    }

    /**
     * Replays disableButton with the same button and flag; arg0 and arg1 follow the interface
     * parameter order, button then disable.
     */
    inner class DisableButtonCommand(val arg0: View, val arg1: Boolean) :
        ViewCommand<FullRegistrationView>("disableButton", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.disableButton(arg0, arg1)
        }

    }

    /**
     * Each no-argument command below just calls the matching view method; the string given to
     * ViewCommand is its tag and SkipStrategy its strategy.
     */
    inner class HideBluetoothLoadingCommand :
        ViewCommand<FullRegistrationView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand :
        ViewCommand<FullRegistrationView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand :
        ViewCommand<FullRegistrationView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.hideLoading()
        }
    }

    inner class ShowLoadingCommand :
        ViewCommand<FullRegistrationView>("showLoading", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand :
        ViewCommand<FullRegistrationView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand :
        ViewCommand<FullRegistrationView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand :
        ViewCommand<FullRegistrationView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand :
        ViewCommand<FullRegistrationView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showAuthorizationError()
        }
    }

    /**
     * Keeps the error text so apply can pass it to the view.
     */
    inner class ShowErrorCommand(val arg0: String) :
        ViewCommand<FullRegistrationView>("showError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showError(arg0)
        }

    }

    inner class ShowUnknownErrorCommand :
        ViewCommand<FullRegistrationView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand :
        ViewCommand<FullRegistrationView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.showNetworkError()
        }
    }

    /**
     * AddToEndSingleStrategy on this command is what makes the queue hold at most one chat state;
     * apply hands the stored value, possibly null, to the view.
     */
    inner class UpdateChatStateCommand(val arg0: ChatState?) :
        ViewCommand<FullRegistrationView>(
            "updateChatState",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.updateChatState(
                arg0
            )
        }

    }

    /**
     * Holds the message list reference as given, and apply passes that same reference to each view
     * it replays to.
     */
    inner class UpdateChatMessagesCommand(val arg0: List<ChatMessage>?) :
        ViewCommand<FullRegistrationView>(
            "updateChatMessages",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(mvpView: FullRegistrationView) {
            mvpView.updateChatMessages(
                arg0
            )
        }

    }
}
