/*
 * Implements SplashView as a Moxy view state that sits between SplashPresenter and the attached
 * views. Each method wraps its call and arguments in an inner ViewCommand and passes it through
 * beforeApply. It then forwards the call to every attached view and finally passes the command
 * through afterApply. Every command here is declared with SkipStrategy, which in Moxy keeps the
 * command out of the saved queue, so nothing is replayed to a view that attaches later. Each inner
 * command's apply repeats the same call with its stored arguments.
 */
package ru.altavan.app.ui

import android.view.View

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.SkipStrategy

/**
 * views, viewCommands and hasNotView come from MvpViewState; instances are created by
 * SplashPresenter$$ViewStateProvider.
 */
class `SplashView$$State` : MvpViewState<SplashView>(), SplashView {
    /**
     * This method shows the pattern that every method below repeats; the vehicle number may be
     * null and is passed through unchanged.
     */
    override fun showNextScreen(scannedVehicleNumber: String?) {
        val command = ShowNextScreenCommand(scannedVehicleNumber)
        // beforeApply runs even when no view is attached, so the strategy sees every call, though
        // under SkipStrategy it stores nothing.
        viewCommands.beforeApply(command)

        // With no attached view the call stops here: it is lost, and afterApply is never reached
        // for this command.
        if (hasNotView()) return

        // When several views are attached, each receives the same call in turn.
        for (view in views) {
            view.showNextScreen(scannedVehicleNumber)
        }

        // Reached only after every attached view has been called.
        viewCommands.afterApply(command)
    }

    /**
     * arg0 keeps the nullable number so that apply can repeat the call exactly.
     */
    inner class ShowNextScreenCommand(val arg0: String?) : ViewCommand<SplashView>("showNextScreen", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showNextScreen(arg0)
        }
    }

    /**
     * Both the success and the error outcome of SplashPresenter.onUnauthorized end here.
     */
    override fun showUnauthorizedNextScreen() {
        val command = ShowUnauthorizedNextScreenCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showUnauthorizedNextScreen()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUnauthorizedNextScreenCommand : ViewCommand<SplashView>("showUnauthorizedNextScreen", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showUnauthorizedNextScreen()
        }
    }

    /**
     * SplashPresenter sets updateSuggested before calling this, so if no view is attached at that
     * moment the dialog is neither shown now nor offered again by that presenter.
     */
    override fun showAppUpdateSuggestionDialog() {
        val command = ShowAppUpdateSuggestionDialogCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showAppUpdateSuggestionDialog()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowAppUpdateSuggestionDialogCommand : ViewCommand<SplashView>("showAppUpdateSuggestionDialog", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showAppUpdateSuggestionDialog()
        }
    }

    /**
     * SplashPresenter sends here any HTTP status it does not list, such as 503.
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

    inner class ShowNetworkErrorCommand : ViewCommand<SplashView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showNetworkError()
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

    inner class ShowUnknownErrorCommand : ViewCommand<SplashView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showUnknownError()
        }
    }

    /**
     * The message is stored in ShowErrorCommand as given; SplashPresenter only calls this with a
     * non-null message.
     */
    override fun showError(errorMessage: String) {
        val command = ShowErrorCommand(errorMessage)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showError(errorMessage)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowErrorCommand(val arg0: String) : ViewCommand<SplashView>("showError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showError(arg0)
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

    inner class ShowAuthorizationErrorCommand : ViewCommand<SplashView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showAuthorizationError()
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

    inner class ShowNotFoundErrorCommand : ViewCommand<SplashView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showNotFoundError()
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

    inner class ShowInternalServerErrorCommand : ViewCommand<SplashView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showInternalServerError()
        }
    }

    /**
     * SplashPresenter routes both HTTP 502 and 429 to this method.
     */
    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<SplashView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showBadGatewayError()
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

    inner class ShowLoadingCommand : ViewCommand<SplashView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showLoading()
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

    inner class HideLoadingCommand : ViewCommand<SplashView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.hideLoading()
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

    inner class ShowBluetoothLoadingCommand : ViewCommand<SplashView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.showBluetoothLoading()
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

    inner class HideBluetoothLoadingCommand : ViewCommand<SplashView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * The parameter is an Android View, so the loop names each attached SplashView splashView to
     * keep the two apart.
     */
    override fun disableButton(view: View, isActive: Boolean) {
        val command = DisableButtonCommand(view, isActive)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (splashView in views) {
            splashView.disableButton(view, isActive)
        }

        viewCommands.afterApply(command)
    }

    /**
     * arg0 holds the Android View itself and arg1 the flag, exactly as they were passed to
     * disableButton.
     */
    inner class DisableButtonCommand(val arg0: View, val arg1: Boolean) : ViewCommand<SplashView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: SplashView) {
            view.disableButton(arg0, arg1)
        }
    }
}
