/*
 * Records each UserAppealView call as a Moxy command and forwards it to the views that are
 * attached. Each method builds a command and lets viewCommands.beforeApply update the stored queue
 * under that command's strategy. It returns early when no view is attached. Otherwise it calls the
 * same method on each view and then runs afterApply. The nested command classes hold the call's
 * arguments and replay them through apply when a view attaches later. Commands with
 * AddToEndSingleStrategy are kept one per command class, and commands with SkipStrategy are not
 * queued for replay.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.net.Uri
import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.UserAppeal

class `UserAppealView$$State` : MvpViewState<UserAppealView>(), UserAppealView {

    /**
     * Stored under AddToEndSingleStrategy, so a view that attaches later receives only the most
     * recently shown appeal.
     */
    override fun showUserAppeal(appeal: UserAppeal) {
        val command = ShowUserAppealCommand(appeal)
        // beforeApply runs before the view check, so the command is queued even while no view is
        // attached; hasNotView then only skips live delivery.
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) {
            view.showUserAppeal(appeal)
        }

        // afterApply gives the command back to its strategy after every attached view has received
        // the call.
        viewCommands.afterApply(command)
    }

    /**
     * The list reference is passed on unchanged, so the views and the stored command share the
     * caller's list, not a copy.
     */
    override fun setupPhoto(list: MutableList<Uri>) {
        val command = SetupPhotoCommand(list)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) {
            view.setupPhoto(list)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Takes no arguments, so the one command kept for replay just asks a newly attached view to
     * validate again.
     */
    override fun validateForm() {
        val command = ValidateFormCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) {
            view.validateForm()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Kept like validateForm: at most one instance is queued, and it is replayed to a view that
     * attaches later.
     */
    override fun updateUserAppealUI() {
        val command = UpdateUserAppealUICommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) {
            view.updateUserAppealUI()
        }

        viewCommands.afterApply(command)
    }

    /**
     * This call, and the other error and loading calls below, use SkipStrategy. They reach only
     * the views attached at that moment and are never replayed. An error reported while no view is
     * attached is therefore lost.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)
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

    /**
     * The message is delivered only to the views attached now; with SkipStrategy it is not stored
     * for replay.
     */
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

    /**
     * showLoading and hideLoading are not replayed. A view that attaches between the two calls
     * gets no loading state from this queue.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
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

    /**
     * The Bluetooth loading pair behaves like showLoading and hideLoading: it is delivered live
     * only and never replayed.
     */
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

    /**
     * The View to disable travels inside the command. Under SkipStrategy the command is not
     * queued, so it does not hold that View after delivery.
     */
    override fun disableButton(button: View, isLoading: Boolean) {
        val command = DisableButtonCommand(button, isLoading)
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) {
            view.disableButton(button, isLoading)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The field name differs from the interface parameter but holds the same appeal; apply replays
     * the call with it.
     */
    class ShowUserAppealCommand(val userHandling: UserAppeal) :
            ViewCommand<UserAppealView>("showUserAppeal", AddToEndSingleStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showUserAppeal(userHandling)
        }
    }

    class ShowNetworkErrorCommand :
            ViewCommand<UserAppealView>("showNetworkError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showNetworkError()
        }
    }

    class ShowUnknownErrorCommand :
            ViewCommand<UserAppealView>("showUnknownError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showUnknownError()
        }
    }

    class ShowErrorCommand(val message: String) :
            ViewCommand<UserAppealView>("showError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showError(message)
        }
    }

    class ShowAuthorizationErrorCommand :
            ViewCommand<UserAppealView>("showAuthorizationError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showAuthorizationError()
        }
    }

    class ShowNotFoundErrorCommand :
            ViewCommand<UserAppealView>("showNotFoundError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showNotFoundError()
        }
    }

    class ShowInternalServerErrorCommand :
            ViewCommand<UserAppealView>("showInternalServerError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showInternalServerError()
        }
    }

    class ShowBadGatewayErrorCommand :
            ViewCommand<UserAppealView>("showBadGatewayError", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showBadGatewayError()
        }
    }

    class ShowLoadingCommand :
            ViewCommand<UserAppealView>("showLoading", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showLoading()
        }
    }

    class HideLoadingCommand :
            ViewCommand<UserAppealView>("hideLoading", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.hideLoading()
        }
    }

    /**
     * Holds the list reference it was given, so a replay shows the list's contents at replay time.
     * For example, if two photos are set up and the list is then cleared, a later replay shows
     * none.
     */
    class SetupPhotoCommand(val photoUriList: MutableList<Uri>) :
            ViewCommand<UserAppealView>("setupPhoto", AddToEndSingleStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.setupPhoto(photoUriList)
        }
    }

    /**
     * Has no state of its own; applying it simply asks the view to validate again.
     */
    class ValidateFormCommand :
            ViewCommand<UserAppealView>("validateForm", AddToEndSingleStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.validateForm()
        }
    }

    class UpdateUserAppealUICommand :
            ViewCommand<UserAppealView>("updateUserAppealUI", AddToEndSingleStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.updateUserAppealUI()
        }
    }

    class ShowBluetoothLoadingCommand :
            ViewCommand<UserAppealView>("showBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.showBluetoothLoading()
        }
    }

    class HideBluetoothLoadingCommand :
            ViewCommand<UserAppealView>("hideBluetoothLoading", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * Both arguments are kept as fields so apply can repeat the exact call on the view.
     */
    class DisableButtonCommand(val button: View,
                               val isLoading: Boolean) :
            ViewCommand<UserAppealView>("disableButton", SkipStrategy::class.java) {

        override fun apply(view: UserAppealView) {
            view.disableButton(button, isLoading)
        }
    }
}
