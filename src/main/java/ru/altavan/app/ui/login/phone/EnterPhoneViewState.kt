/*
 * Stands between a presenter and any attached EnterPhoneView instances, turning each view call
 * into a Moxy command object. Every method follows the same order: build the command, let
 * viewCommands record it under its strategy, return early when no view is attached, call the
 * method on each attached view, then let viewCommands finish the command. Only the SMS-code
 * navigation uses OneExecutionStateStrategy, so it waits in the queue for a view that attaches
 * later. All other commands use SkipStrategy and are lost when no view is attached.
 */
package ru.altavan.app.ui.login.phone

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.SmsResponse

class `EnterPhoneView$$State` : MvpViewState<EnterPhoneView>(), EnterPhoneView {

    /**
     * Carries the phone and SMS response so the navigation can be replayed through apply when a
     * view attaches after the call.
     */
    inner class ShowEnterSmsCodeScreenCommand(
        val phone: String,
        val smsCodeInfo: SmsResponse
    ) : ViewCommand<EnterPhoneView>(
        "showEnterSmsCodeScreen",
        OneExecutionStateStrategy::class.java
    ) {

        /**
         * The command queue invokes this when it restores state to a newly attached view; the
         * direct path in showEnterSmsCodeScreen does not use it.
         */
        override fun apply(view: EnterPhoneView) {
            view.showEnterSmsCodeScreen(phone, smsCodeInfo)
        }
    }

    override fun showEnterSmsCodeScreen(phone: String, smsCodeInfo: SmsResponse) {
        val command = ShowEnterSmsCodeScreenCommand(phone, smsCodeInfo)
        // Under OneExecutionStateStrategy this queues the command, so it survives when no view is
        // attached yet.
        viewCommands.beforeApply(command)

        // Without a view the command stays queued and the call ends here; it reaches the screen
        // later through apply.
        if (hasNotView()) return

        // Views are called directly rather than through command.apply, and with several views
        // attached each one gets the same arguments.
        views.forEach {
            it.showEnterSmsCodeScreen(phone, smsCodeInfo)
        }

        // Removes the command from the queue once it is delivered, so a view that reattaches later
        // does not open the SMS-code screen a second time.
        viewCommands.afterApply(command)
    }

    /**
     * With SkipStrategy nothing is stored, so a wrong-phone error raised while no view is attached
     * is dropped rather than shown on reattach.
     */
    inner class ShowWrongPhoneErrorCommand : ViewCommand<EnterPhoneView>(
        "showWrongPhoneError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showWrongPhoneError()
        }
    }

    override fun showWrongPhoneError() {
        val command = ShowWrongPhoneErrorCommand()
        viewCommands.beforeApply(command)

        // Returns with no effect when no view is attached, since the skip strategy queued nothing.
        if (hasNotView()) return

        views.forEach {
            it.showWrongPhoneError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The network, unknown, generic and HTTP-status error commands below follow the same skip
     * pattern for the methods EnterPhoneView inherits from BaseView.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<EnterPhoneView>(
        "showNetworkError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showNetworkError()
        }
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<EnterPhoneView>(
        "showUnknownError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showUnknownError()
        }
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Keeps the message text, but with SkipStrategy it is never stored, so the message is lost if
     * no view is attached.
     */
    inner class ShowErrorCommand(
        val message: String
    ) : ViewCommand<EnterPhoneView>(
        "showError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showError(message)
        }
    }

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showError(message)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<EnterPhoneView>(
        "showAuthorizationError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showAuthorizationError()
        }
    }

    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<EnterPhoneView>(
        "showNotFoundError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showNotFoundError()
        }
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The internal-server and bad-gateway variants behave like the other skip commands; only the
     * view method they forward to differs.
     */
    inner class ShowInternalServerErrorCommand : ViewCommand<EnterPhoneView>(
        "showInternalServerError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showInternalServerError()
        }
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<EnterPhoneView>(
        "showBadGatewayError",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showBadGatewayError()
        }
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }


    /**
     * Loading indicators also use SkipStrategy, so a view that attaches after showLoading was
     * called does not receive it.
     */
    inner class ShowLoadingCommand : ViewCommand<EnterPhoneView>(
        "showLoading",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showLoading()
        }
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showLoading()
        }

        viewCommands.afterApply(command)
    }

    inner class HideLoadingCommand : ViewCommand<EnterPhoneView>(
        "hideLoading",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.hideLoading()
        }
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Bluetooth loading has its own show and hide pair, separate from the general loading pair;
     * each is delivered only to views attached at call time.
     */
    inner class ShowBluetoothLoadingCommand : ViewCommand<EnterPhoneView>(
        "showBluetoothLoading",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.showBluetoothLoading()
        }
    }

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<EnterPhoneView>(
        "hideBluetoothLoading",
        SkipStrategy::class.java
    ) {

        override fun apply(view: EnterPhoneView) {
            view.hideBluetoothLoading()
        }
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach {
            it.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds the View object and the enabled flag exactly as passed; the flag is forwarded
     * unchanged to disableButton.
     */
    inner class DisableButtonCommand(
        val button:  View,
        val enabled: Boolean): ViewCommand<EnterPhoneView>(
            "disableButton",
            SkipStrategy::class.java)
    {
        override fun apply(view: EnterPhoneView) {
            view.disableButton(button, enabled)
        }
    }

    override fun disableButton(button: View, enabled: Boolean) {
        val command = DisableButtonCommand(button,enabled)
        viewCommands.beforeApply(command)

        // As with the other skip commands, the button state change is lost when no view is
        // attached.
        if (hasNotView()) return

        views.forEach {
            // Every attached view receives the same button reference, not one of its own.
            it.disableButton(button,enabled)
        }

        viewCommands.afterApply(command)
    }
}
