/*
 * Stands in for PromoCodeView while the presenter talks to it. Each view call is wrapped in a
 * command object, handed to the command queue, forwarded to every attached view and then reported
 * as applied. The command's strategy decides what the queue keeps. Only the bonus callback uses
 * AddToEndSingleStrategy, so it can be replayed to a view that attaches later. All error, loading
 * and button commands use SkipStrategy and are lost if no view is attached.
 */
package ru.altavan.app.ui.main.wallet.promo_code

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

class `PromoCodeView$$State` : MvpViewState<PromoCodeView>(), PromoCodeView {
    /**
     * The success command is queued before the check for views, so a result that arrives while the
     * activity is being recreated is still held and delivered when the new instance attaches. A
     * second call replaces the first one in the queue instead of adding to it.
     */
    override fun onBackToMyWallet(bonus: String) {
        val command = OnBackToMyWalletCommand(bonus)
        viewCommands.beforeApply(command)

        // With no attached view the method stops here, and the command remains only if its
        // strategy put it in the queue.
        if (hasNotView()) return

        // Attached views receive the call directly, not through the command, so apply runs only
        // when the queue replays to a view that attaches later.
        views.forEach { it.onBackToMyWallet(bonus) }

        // Lets the strategy keep or drop the command after delivery. Under AddToEndSingleStrategy
        // it stays, so reattaching repeats it.
        viewCommands.afterApply(command)
    }

    /**
     * The remaining methods follow the same four steps. With SkipStrategy, beforeApply stores
     * nothing, so a call made while no view is attached is dropped rather than replayed.
     */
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

    /**
     * Loading toggles are not stored either, so a view that attaches between showLoading and
     * hideLoading receives neither call.
     */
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
     * The command object holds the button View. SkipStrategy never stores the command, so that
     * reference lasts only for this call.
     */
    override fun disableButton(button: View, disabled: Boolean) {
        val command = DisableButtonCommand(button, disabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.disableButton(button, disabled) }

        viewCommands.afterApply(command)
    }

    /**
     * Each command class carries its call's arguments and a tag. Its apply method replays the call
     * on a view, and the tag is what AddToEndSingleStrategy matches when it replaces earlier
     * entries.
     */
    inner class DisableButtonCommand(val button: View, val disabled: Boolean) : ViewCommand<PromoCodeView>(
        "disableButton",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.disableButton(button, disabled)
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<PromoCodeView>(
        "hideBluetoothLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<PromoCodeView>(
        "showBluetoothLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<PromoCodeView>(
        "hideLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<PromoCodeView>(
        "showLoading",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<PromoCodeView>(
        "showBadGatewayError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<PromoCodeView>(
        "showInternalServerError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<PromoCodeView>(
        "showNotFoundError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<PromoCodeView>(
        "showAuthorizationError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showAuthorizationError()
        }
    }

    /**
     * message is passed through unchanged.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<PromoCodeView>(
        "showError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<PromoCodeView>(
        "showUnknownError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<PromoCodeView>(
        "showNetworkError",
        SkipStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.showNetworkError()
        }
    }

    /**
     * This is the only command kept after delivery. Under AddToEndSingleStrategy a newer
     * onBackToMyWallet replaces an older one with the same tag, so a view that attaches later sees
     * only the latest bonus.
     */
    inner class OnBackToMyWalletCommand(val bonus: String) : ViewCommand<PromoCodeView>(
        "onBackToMyWallet",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: PromoCodeView) {
            view.onBackToMyWallet(bonus)
        }
    }

}
