/*
 * Stands between ProfileInfoPresenter and any attached ProfileInfoView, turning each view call
 * into a ViewCommand object. Every method keeps the same order: build the command, give it to
 * viewCommands.beforeApply, stop if no view is attached, call the same method directly on every
 * attached view, then give the command to viewCommands.afterApply. The inner command classes hold
 * the call's arguments and repeat that one call in apply, the hook viewCommands uses to replay a
 * command to a view. All commands are created with SkipStrategy as their strategy class.
 */
package ru.altavan.app.ui.main.profileInfo

import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.ProfileResponse

class `ProfileInfoView$$State`: MvpViewState<ProfileInfoView>(), ProfileInfoView {
    /**
     * Example: the presenter calls showProfileInfo(p) while no view is attached; beforeApply gets
     * the command, hasNotView() is true, so the method returns, and neither the loop nor
     * afterApply runs.
     */
    override fun showProfileInfo(profile: ProfileResponse) {
        val viewCommand = ShowProfileInfoCommand(profile)
        run {
            // beforeApply comes before the attached-view check, so viewCommands sees the command
            // even when no view can show it yet.
            this.viewCommands.beforeApply(viewCommand)
            // Because run is inline, this return leaves the whole function, not just the run
            // block, so afterApply is skipped when no view is attached.
            if (this.hasNotView()) return
        }

        // The profile goes straight to each view rather than through viewCommand.apply; with two
        // attached views, showProfileInfo runs twice with the same instance.
        for (view in this.views) {
            view.showProfileInfo(profile)
        }

        // afterApply is reached only after every attached view has been called.
        this.viewCommands.afterApply(viewCommand)
    }

    /**
     * The error and loading methods below repeat the showProfileInfo sequence exactly, with only
     * the command type and arguments changed. A new view method therefore needs both a method here
     * and a matching command class.
     */
    override fun showNetworkError() {
        val viewCommand = ShowNetworkErrorCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showNetworkError()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun showUnknownError() {
        val viewCommand = ShowUnknownErrorCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showUnknownError()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    /**
     * The message is stored in ShowErrorCommand as well as passed to each view, so a replay
     * through apply shows the same text.
     */
    override fun showError(message: String) {
        val viewCommand = ShowErrorCommand(message)
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showError(message)
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun showAuthorizationError() {
        val viewCommand = ShowAuthorizationErrorCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showAuthorizationError()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun showNotFoundError() {
        val viewCommand = ShowNotFoundErrorCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showNotFoundError()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun showInternalServerError() {
        val viewCommand = ShowInternalServerErrorCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showInternalServerError()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun showBadGatewayError() {
        val viewCommand = ShowBadGatewayErrorCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showBadGatewayError()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    /**
     * showLoading and hideLoading, like the Bluetooth pair below, are separate commands that
     * nothing here pairs up. A hide issued while no view is attached stops after beforeApply like
     * any other call.
     */
    override fun showLoading() {
        val viewCommand = ShowLoadingCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showLoading()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun hideLoading() {
        val viewCommand = HideLoadingCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.hideLoading()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun showBluetoothLoading() {
        val viewCommand = ShowBluetoothLoadingCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.showBluetoothLoading()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    override fun hideBluetoothLoading() {
        val viewCommand = HideBluetoothLoadingCommand()
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.hideBluetoothLoading()
        }

        this.viewCommands.afterApply(viewCommand)
    }

    /**
     * button and enabled are stored in DisableButtonCommand and handed unchanged to each view;
     * this class does not interpret enabled.
     */
    override fun disableButton(button: View, enabled: Boolean) {
        val viewCommand = DisableButtonCommand(button, enabled)
        run {
            this.viewCommands.beforeApply(viewCommand)
            if (this.hasNotView()) return
        }

        for (view in this.views) {
            view.disableButton(button, enabled)
        }

        this.viewCommands.afterApply(viewCommand)
    }

    /**
     * The first constructor argument is the method name and the second is the strategy class;
     * viewCommands reads both, so the name should match the interface method.
     */
    inner class DisableButtonCommand(val button: View, val enabled: Boolean) : ViewCommand<ProfileInfoView>("disableButton",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.disableButton(button, enabled)
        }

    }

    /**
     * Commands without arguments, like this one, carry no state; apply just repeats the call on
     * the view it is given.
     */
    inner class HideBluetoothLoadingCommand : ViewCommand<ProfileInfoView>("hideBluetoothLoading",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.hideBluetoothLoading()
        }

    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<ProfileInfoView>("showBluetoothLoading",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showBluetoothLoading()
        }

    }

    inner class HideLoadingCommand : ViewCommand<ProfileInfoView>("hideLoading",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.hideLoading()
        }

    }

    inner class ShowLoadingCommand : ViewCommand<ProfileInfoView>("showLoading",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showLoading()
        }

    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<ProfileInfoView>("showBadGatewayError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showBadGatewayError()
        }

    }

    inner class ShowInternalServerErrorCommand : ViewCommand<ProfileInfoView>("showInternalServerError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showInternalServerError()
        }

    }

    inner class ShowNotFoundErrorCommand : ViewCommand<ProfileInfoView>("showNotFoundError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showNotFoundError()
        }

    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<ProfileInfoView>("showAuthorizationError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showAuthorizationError()
        }

    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<ProfileInfoView>("showError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showError(message)
        }

    }

    inner class ShowUnknownErrorCommand : ViewCommand<ProfileInfoView>("showUnknownError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showUnknownError()
        }

    }

    inner class ShowNetworkErrorCommand : ViewCommand<ProfileInfoView>("showNetworkError",
            SkipStrategy::class.java) {
        override fun apply(view: ProfileInfoView) {
            view.showNetworkError()
        }

    }

    /**
     * The profile is kept as a reference, so apply sends that same ProfileResponse instance to
     * whichever view it is applied to.
     */
    inner class ShowProfileInfoCommand(val profile: ProfileResponse) : ViewCommand<ProfileInfoView>("showProfileInfo",
            SkipStrategy::class.java) {
        /**
         * Unlike the showProfileInfo method above, apply reaches only the one view it receives and
         * calls neither beforeApply nor afterApply.
         */
        override fun apply(view: ProfileInfoView) {
            view.showProfileInfo(profile)
        }

    }
}
