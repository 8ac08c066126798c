/*
 * Records and forwards each ProfileEditView call so that a view attached later still gets the
 * state it missed. Each override wraps its arguments in a command and hands it to
 * viewCommands.beforeApply, where the command's strategy decides whether it is stored. It then
 * calls the method on every attached view and finally calls afterApply. When a view attaches, the
 * base MvpViewState replays the stored commands to it. For the methods ProfileEditView declares,
 * the command strategies match its annotations.
 */
package ru.altavan.app.ui.main.profileEdit

import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import ru.altavan.app.data.api.model.ProfileResponse

class `ProfileEditView$$State` : MvpViewState<ProfileEditView>(), ProfileEditView {
    override fun checkCameraPermission(requestCode: Int) {
        val command = CheckCameraPermissionCommand(requestCode)
        // beforeApply runs before the view check so that a storing strategy keeps the command even
        // with no view attached. With SkipStrategy, as here, nothing is stored, and a call made
        // while detached is dropped.
        viewCommands.beforeApply(command)

        // With no attached view the method returns before afterApply, so a stored command stays
        // queued for the next attach.
        if (hasNotView()) return

        // Several views can be attached at once; each gets the same call.
        for (view in views) {
            view.checkCameraPermission(requestCode)
        }
        // afterApply lets the strategy act after delivery; for OneExecutionStateStrategy it
        // removes the command so it is not replayed.
        viewCommands.afterApply(command)
    }

    override fun requestCameraPermission(requestCode: Int) {
        val command = RequestCameraPermissionCommand(requestCode)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.requestCameraPermission(requestCode)
        }
        viewCommands.afterApply(command)
    }

    override fun showProfile(profile: ProfileResponse) {
        val command = ShowProfileCommand(profile)
        // AddToEndSingleStrategy removes an earlier ShowProfileCommand before adding this one. If
        // showProfile(a) and then showProfile(b) arrive while detached, a newly attached view
        // receives only showProfile(b).
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showProfile(profile)
        }
        viewCommands.afterApply(command)
    }

    override fun takePhoto() {
        val command = TakePhotoCommand()
        viewCommands.beforeApply(command)

        // If takePhoto is called with no view, the command stays queued because afterApply is
        // skipped. On the next attach it runs once and is then removed, so a further re-attach
        // does not take a photo again.
        if (hasNotView()) return

        for (view in views) {
            view.takePhoto()
        }
        viewCommands.afterApply(command)
    }

    override fun saveButtonEnabled(isEnabled: Boolean) {
        val command = SaveButtonEnabledCommand(isEnabled)
        // Stored with AddToEndSingleStrategy, so the latest enabled value is re-applied to each
        // newly attached view.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.saveButtonEnabled(isEnabled)
        }
        viewCommands.afterApply(command)
    }

    override fun showToast() {
        val command = ShowToastCommand()
        // SkipStrategy: a toast requested while detached never appears.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showToast()
        }
        viewCommands.afterApply(command)
    }

    override fun finish() {
        val command = FinishCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.finish()
        }
        viewCommands.afterApply(command)
    }

    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        // The error commands below all use SkipStrategy, so an error reported while no view is
        // attached is not shown later.
        if (hasNotView()) return

        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(command)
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

    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(command)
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

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(command)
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

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(command)
    }

    override fun showLoading() {
        val command = ShowLoadingCommand()
        // Loading commands use SkipStrategy. If showLoading and hideLoading both happen while
        // detached, a view attached afterwards gets neither.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showLoading()
        }
        viewCommands.afterApply(command)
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

    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showBluetoothLoading()
        }
        viewCommands.afterApply(command)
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

    override fun disableButton(view: View, enable: Boolean) {
        val command = DisableButtonCommand(view, enable)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        // The loop variable is v because the parameter already takes the name view.
        for (v in views) {
            v.disableButton(view, enable)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Inside apply the ProfileEditView argument shadows the field. this.view is therefore needed
     * to pass the stored Android View rather than the screen. SkipStrategy means this View
     * reference is never kept in the queue.
     */
    inner class DisableButtonCommand(val view: View, val enable: Boolean)
        : ViewCommand<ProfileEditView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.disableButton(this.view, enable)
    }

    /**
     * The first constructor argument is the command's tag, equal to the method name. The second is
     * the strategy class that beforeApply and afterApply consult.
     */
    inner class HideBluetoothLoadingCommand : ViewCommand<ProfileEditView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.hideBluetoothLoading()
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<ProfileEditView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showBluetoothLoading()
    }

    inner class HideLoadingCommand : ViewCommand<ProfileEditView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.hideLoading()
    }

    inner class ShowLoadingCommand : ViewCommand<ProfileEditView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showLoading()
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<ProfileEditView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showBadGatewayError()
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<ProfileEditView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showInternalServerError()
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<ProfileEditView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showNotFoundError()
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<ProfileEditView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showAuthorizationError()
    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<ProfileEditView>("showError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showError(message)
    }

    inner class ShowUnknownErrorCommand : ViewCommand<ProfileEditView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showUnknownError()
    }

    inner class ShowNetworkErrorCommand : ViewCommand<ProfileEditView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showNetworkError()
    }

    /**
     * finish is kept like state, so a view attaching after finish() was called still receives it;
     * a newer FinishCommand replaces the older one.
     */
    inner class FinishCommand : ViewCommand<ProfileEditView>("finish", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.finish()
    }

    inner class ShowToastCommand : ViewCommand<ProfileEditView>("showToast", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showToast()
    }

    inner class SaveButtonEnabledCommand(val isEnabled: Boolean) : ViewCommand<ProfileEditView>("saveButtonEnabled", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.saveButtonEnabled(isEnabled)
    }

    /**
     * The only one-shot command here: it is stored until delivered once, then dropped.
     */
    inner class TakePhotoCommand : ViewCommand<ProfileEditView>("takePhoto", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.takePhoto()
    }

    inner class ShowProfileCommand(val profile: ProfileResponse) : ViewCommand<ProfileEditView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.showProfile(profile)
    }

    inner class RequestCameraPermissionCommand(val requestCode: Int) : ViewCommand<ProfileEditView>("requestCameraPermission", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.requestCameraPermission(requestCode)
    }

    /**
     * Like the permission request, a permission check reaches only views attached at that moment
     * and is never replayed.
     */
    inner class CheckCameraPermissionCommand(val requestCode: Int) : ViewCommand<ProfileEditView>("checkCameraPermission", SkipStrategy::class.java) {
        override fun apply(view: ProfileEditView) = view.checkCameraPermission(requestCode)
    }
}
