/*
 * Stands between InsuranceCasePresenter and its attached views. Each view method builds a command
 * object, runs it past the command queue's strategy, and forwards the call to every attached view.
 * Every command here uses SkipStrategy, so nothing is queued. A call made while no view is
 * attached is simply dropped, and a view that attaches later gets no replay of earlier calls.
 */
package ru.altavan.app.ui.main.insurance

import android.view.View

import java.io.File

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.SkipStrategy

/**
 * This class is what the presenter's viewState refers to. It implements the whole view contract,
 * including the methods InsuranceCaseView inherits from BaseView, so every call the presenter
 * makes goes through here.
 */
class `InsuranceCaseView$$State` : MvpViewState<InsuranceCaseView>(), InsuranceCaseView {
    /**
     * When a download finishes while the activity is being recreated, this call finds no view,
     * returns early, and the PDF is not opened.
     */
    override fun openPdf(pdf: File) {
        val viewCommand = OpenPdfCommand(pdf)
        // With SkipStrategy, beforeApply adds nothing to the queue. The command object is built
        // only so that the strategy can inspect it.
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        // Moxy can hold several attached views, so each one receives the call in turn.
        for (view in views) {
            view.openPdf(pdf)
        }
        // afterApply is the strategy's hook after delivery. For a skipped command, nothing remains
        // to be removed.
        viewCommands.afterApply(viewCommand)
    }

    override fun showNetworkError() {
        val viewCommand = ShowNetworkErrorCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun showUnknownError() {
        val viewCommand = ShowUnknownErrorCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showUnknownError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The message is captured in the command so that the strategy sees the same text that is
     * delivered.
     */
    override fun showError(message: String) {
        val viewCommand = ShowErrorCommand(message)
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun showAuthorizationError() {
        val viewCommand = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showAuthorizationError()
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun showNotFoundError() {
        val viewCommand = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun showInternalServerError() {
        val viewCommand = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showInternalServerError()
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun showBadGatewayError() {
        val viewCommand = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Because this command is skipped rather than kept, a view that reattaches during a download
     * does not show the indicator again.
     */
    override fun showLoading() {
        val viewCommand = ShowLoadingCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * This call pairs with showLoading through the presenter's doFinally, but it only reaches
     * views that are attached at that moment.
     */
    override fun hideLoading() {
        val viewCommand = HideLoadingCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.hideLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun showBluetoothLoading() {
        val viewCommand = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBluetoothLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    override fun hideBluetoothLoading() {
        val viewCommand = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.hideBluetoothLoading()
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * The parameter named view is an Android widget, so the loop variable is called mvpView to
     * keep the two apart.
     */
    override fun disableButton(view: View, disable: Boolean) {
        val viewCommand = DisableButtonCommand(view, disable)
        viewCommands.beforeApply(viewCommand)
        if (hasNotView()) {
            return
        }
        for (mvpView in views) {
            mvpView.disableButton(view, disable)
        }
        viewCommands.afterApply(viewCommand)
    }

    /**
     * Every command class follows the same shape: it takes its arguments, tags itself with the
     * method name, and replays the call on a target in apply. apply assumes a non-null target.
     */
    inner class OpenPdfCommand(val pdf: File) : ViewCommand<InsuranceCaseView>("openPdf", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.openPdf(pdf)
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<InsuranceCaseView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<InsuranceCaseView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showUnknownError()
        }
    }

    inner class ShowErrorCommand(val message: String) : ViewCommand<InsuranceCaseView>("showError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showError(message)
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<InsuranceCaseView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<InsuranceCaseView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<InsuranceCaseView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<InsuranceCaseView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showBadGatewayError()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<InsuranceCaseView>("showLoading", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<InsuranceCaseView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<InsuranceCaseView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<InsuranceCaseView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.hideBluetoothLoading()
        }
    }

    /**
     * The widget reference is held by the command only for the duration of this call, since the
     * skip strategy never stores the command.
     */
    inner class DisableButtonCommand(val view: View, val disable: Boolean) : ViewCommand<InsuranceCaseView>("disableButton", SkipStrategy::class.java) {
        override fun apply(target: InsuranceCaseView?) {
            target!!.disableButton(view,disable)
        }
    }
}
