/*
 * Buffers and forwards EnterSmsCodeView calls from the presenter to the attached views, following
 * the Moxy view-state pattern. Each method has a matching inner ViewCommand that captures its
 * arguments and can replay the call on a view through apply. Every override runs the same
 * sequence: it passes the command to viewCommands.beforeApply so the method's strategy can update
 * the replay queue, stops if no view is attached, calls the method directly on each attached view,
 * then lets afterApply update the queue again. The two methods under OneExecutionStateStrategy
 * therefore outlive a detached period and run once, while SkipStrategy ones are dropped when no
 * view is attached.
 */
package ru.altavan.app.ui.login.sms_code

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy

/**
 * Состояние вью [EnterSmsCodeView]
 */
class `EnterSmsCodeView$$State` : MvpViewState<EnterSmsCodeView>(), EnterSmsCodeView {
    /**
     * The queue reads the strategy from this constructor argument, not from the interface
     * annotation, so the two must agree or replay behaviour will differ from what EnterSmsCodeView
     * declares.
     */
    inner class StartMainScreenCommand : ViewCommand<EnterSmsCodeView>("startMainScreen", OneExecutionStateStrategy::class.java) {
        /**
         * Used only when the queue replays commands to a newly attached view; it makes the same
         * call as the direct loop in the override below.
         */
        override fun apply(view: EnterSmsCodeView) {
            view.startMainScreen()
        }
    }
    override fun startMainScreen() {
        val command = StartMainScreenCommand()
        // Has to run before the hasNotView check: under OneExecutionStateStrategy it appends the
        // command to the queue, so a call made while no view is attached is kept for the next
        // attach.
        viewCommands.beforeApply(command)

        // With no attached view nothing is forwarded and afterApply is skipped, which leaves a
        // one-shot command waiting in the queue.
        if (hasNotView()) return

        // Several views can be attached at once; each receives the call in turn, directly rather
        // than through command.apply.
        for (view in views) {
            view.startMainScreen()
        }

        // Under OneExecutionStateStrategy this removes the command once delivered, so a view
        // attached later does not open the main screen a second time.
        viewCommands.afterApply(command)
    }

    inner class FinishCommand : ViewCommand<EnterSmsCodeView>("finish", OneExecutionStateStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.finish()
        }
    }
    /**
     * Same one-shot rule as startMainScreen: queued while detached, removed after delivery, so
     * reattaching a view does not finish the screen again.
     */
    override fun finish() {
        val command = FinishCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.finish()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Under SkipStrategy beforeApply and afterApply leave the queue unchanged, so an error raised
     * while no view is attached is lost and is never shown again on reattach.
     */
    inner class ShowWrongSmsCodeErrorCommand : ViewCommand<EnterSmsCodeView>("showWrongSmsCodeError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showWrongSmsCodeError()
        }
    }
    override fun showWrongSmsCodeError() {
        val command = ShowWrongSmsCodeErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showWrongSmsCodeError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * timeSeconds is stored in the command so that apply would pass the same value, but with
     * SkipStrategy the command is never queued, so a timer value sent while detached is simply
     * missed.
     */
    inner class UpdateSmsTimeCommand(val timeSeconds: Long) : ViewCommand<EnterSmsCodeView>("updateSmsTime", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.updateSmsTime(timeSeconds)
        }
    }
    override fun updateSmsTime(timeSeconds: Long) {
        val command = UpdateSmsTimeCommand(timeSeconds)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.updateSmsTime(timeSeconds)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Also SkipStrategy, so the save happens only if a view is attached at the moment of the call.
     */
    inner class SavePhoneNumberAndRegionCommand : ViewCommand<EnterSmsCodeView>("savePhoneNumberAndRegion", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.savePhoneNumberAndRegion()
        }
    }
    override fun savePhoneNumberAndRegion() {
        val command = SavePhoneNumberAndRegionCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.savePhoneNumberAndRegion()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUserBlockedErrorCommand : ViewCommand<EnterSmsCodeView>("showUserBlockedError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showUserBlockedError()
        }
    }
    override fun showUserBlockedError() {
        val command = ShowUserBlockedErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showUserBlockedError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * From here on the overrides cover methods that come through BaseView rather than being
     * declared in EnterSmsCodeView; every one of them uses SkipStrategy.
     */
    inner class ShowNetworkErrorCommand : ViewCommand<EnterSmsCodeView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showNetworkError()
        }
    }
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<EnterSmsCodeView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showUnknownError()
        }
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
     * The message is passed unchanged, and every attached view receives the same string.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<EnterSmsCodeView>("showError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showError(message)
        }
    }
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showError(message)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<EnterSmsCodeView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showAuthorizationError()
        }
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

    inner class ShowNotFoundErrorCommand : ViewCommand<EnterSmsCodeView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showNotFoundError()
        }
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

    inner class ShowInternalServerErrorCommand : ViewCommand<EnterSmsCodeView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showInternalServerError()
        }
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

    inner class ShowBadGatewayErrorCommand : ViewCommand<EnterSmsCodeView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showBadGatewayError()
        }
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
     * showLoading and hideLoading are separate unqueued commands, so a view attached after
     * showLoading never learns that loading is in progress and may then receive a lone
     * hideLoading.
     */
    inner class ShowLoadingCommand : ViewCommand<EnterSmsCodeView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showLoading()
        }
    }
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    inner class HideLoadingCommand : ViewCommand<EnterSmsCodeView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.hideLoading()
        }
    }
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
     * The Bluetooth loading pair has the same gap as showLoading and hideLoading: neither call is
     * replayed to a view attached between them.
     */
    inner class ShowBluetoothLoadingCommand : ViewCommand<EnterSmsCodeView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.showBluetoothLoading()
        }
    }
    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<EnterSmsCodeView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.hideBluetoothLoading()
        }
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
     * Holds the widget to act on and the enabled flag; the constructor calls the widget button,
     * while the override below calls it view.
     */
    inner class DisableButtonCommand(val button: View, val enabled: Boolean) : ViewCommand<EnterSmsCodeView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: EnterSmsCodeView) {
            view.disableButton(button, enabled)
        }
    }
    /**
     * Here view is the widget argument, not an EnterSmsCodeView, which is why the loop names the
     * attached views v to keep the two apart.
     */
    override fun disableButton(view: View, enabled: Boolean) {
        val command = DisableButtonCommand(view, enabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (v in views) {
            v.disableButton(view, enabled)
        }

        viewCommands.afterApply(command)
    }
}
