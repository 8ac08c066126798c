/*
 * Sits between a presenter and its DocumentsCaptureView instances so that calls made while no view
 * is attached are not simply lost. Each override wraps its arguments in a command, passes it to
 * viewCommands.beforeApply, returns if no view is attached, otherwise calls the same method on
 * every attached view, and then calls afterApply. Commands tagged with AddToEndSingleStrategy stay
 * queued, one per tag, and Moxy replays them to a view that attaches later. Commands tagged with
 * SkipStrategy are not kept, so they reach only the views attached at the moment of the call.
 */
package ru.altavan.app.ui.main.documentsCapture

import android.net.Uri
import android.view.View
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy

class `DocumentsCaptureView$$State`: MvpViewState<DocumentsCaptureView>(), DocumentsCaptureView {
    /**
     * beforeApply runs before the attached-view check so that a step set while no view is attached
     * is still queued. Under AddToEndSingleStrategy a newer setState replaces the older one, so a
     * view that reattaches receives only the latest step, for example ConfirmSelfiePicture rather
     * than every step before it.
     */
    override fun setState(state: DocumentsCaptureView.State) {
        val command =
            SetStateCommand(state)
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.setState(state)
        }
        viewCommands.afterApply(
            command
        )
    }

    /**
     * This is queued the same way as setState, so a view that attaches after capturing has
     * finished still receives the three URIs, nulls included. A second call with the same tag
     * replaces the first.
     */
    override fun finishDocumentCapturing(passportMainPageUri: Uri?, passportRegistrationPageUri: Uri?, selfieUri: Uri?) {
        val command =
            FinishDocumentCapturingCommand(
                passportMainPageUri,
                passportRegistrationPageUri,
                selfieUri
            )
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.finishDocumentCapturing(
                passportMainPageUri,
                passportRegistrationPageUri,
                selfieUri
            )
        }
        viewCommands.afterApply(
            command
        )
    }

    /**
     * This and the remaining error and loading calls use SkipStrategy. When hasNotView() is true
     * the command is dropped after beforeApply, so a view that attaches later never shows this
     * error.
     */
    override fun showNetworkError() {
        val command =
            ShowNetworkErrorCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNetworkError()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun showUnknownError() {
        val command =
            ShowUnknownErrorCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showUnknownError()
        }
        viewCommands.afterApply(
            command
        )
    }

    /**
     * The message travels in the command only for this call, because its SkipStrategy tag keeps it
     * out of the replay queue.
     */
    override fun showError(message: String) {
        val command =
            ShowErrorCommand(message)
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showError(message)
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun showAuthorizationError() {
        val command =
            ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showAuthorizationError()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun showNotFoundError() {
        val command =
            ShowNotFoundErrorCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showNotFoundError()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun showInternalServerError() {
        val command =
            ShowInternalServerErrorCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showInternalServerError()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun showBadGatewayError() {
        val command =
            ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBadGatewayError()
        }
        viewCommands.afterApply(
            command
        )
    }

    /**
     * showLoading and hideLoading are both skipped rather than queued, so a view that reattaches
     * between them gets no loading state from this object.
     */
    override fun showLoading() {
        val command =
            ShowLoadingCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showLoading()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun hideLoading() {
        val command =
            HideLoadingCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.hideLoading()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun showBluetoothLoading() {
        val command =
            ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showBluetoothLoading()
        }
        viewCommands.afterApply(
            command
        )
    }

    override fun hideBluetoothLoading() {
        val command =
            HideBluetoothLoadingCommand()
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.hideBluetoothLoading()
        }
        viewCommands.afterApply(
            command
        )
    }

    /**
     * The parameter named view is the Android widget to toggle. The loop variable is therefore
     * named documentsCaptureView so that the parameter is not shadowed inside the loop.
     */
    override fun disableButton(view: View, disable: Boolean) {
        val command =
            DisableButtonCommand(view, disable)
        viewCommands.beforeApply(
            command
        )
        if (hasNotView()) {
            return
        }
        for (documentsCaptureView: DocumentsCaptureView in views) {
            documentsCaptureView.disableButton(view, disable)
        }
        viewCommands.afterApply(
            command
        )
    }

    /**
     * Holds the step so that apply can repeat the call on a view that attaches later.
     * AddToEndSingleStrategy uses the "setState" tag to find and replace an older command of the
     * same kind.
     */
    inner class SetStateCommand internal constructor(
        val state: DocumentsCaptureView.State
    ) :
        ViewCommand<DocumentsCaptureView>(
            "setState", AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.setState(state)
        }
    }

    /**
     * Carries all three URIs, each possibly null, and forwards them unchanged when replayed.
     */
    inner class FinishDocumentCapturingCommand internal constructor(
        val passportMainPageUri: Uri?,
        val passportRegistrationPageUri: Uri?,
        val selfieUri: Uri?
    ) :
        ViewCommand<DocumentsCaptureView>(
            "finishDocumentCapturing",
            AddToEndSingleStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.finishDocumentCapturing(
                passportMainPageUri,
                passportRegistrationPageUri,
                selfieUri
            )
        }
    }

    /**
     * Like every parameterless command below it, apply only re-invokes the matching view method,
     * and the SkipStrategy tag keeps the command out of the replay queue.
     */
    inner class ShowNetworkErrorCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showNetworkError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showNetworkError()
        }
    }

    inner class ShowUnknownErrorCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showUnknownError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showUnknownError()
        }
    }

    inner class ShowErrorCommand internal constructor(
        val message: String
    ) :
        ViewCommand<DocumentsCaptureView>(
            "showError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showError(message)
        }
    }

    inner class ShowAuthorizationErrorCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showAuthorizationError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showAuthorizationError()
        }
    }

    inner class ShowNotFoundErrorCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showNotFoundError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showNotFoundError()
        }
    }

    inner class ShowInternalServerErrorCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showInternalServerError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showInternalServerError()
        }
    }

    inner class ShowBadGatewayErrorCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showBadGatewayError",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowLoadingCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showLoading",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showLoading()
        }
    }

    inner class HideLoadingCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "hideLoading",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.hideLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "showBluetoothLoading",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideBluetoothLoadingCommand internal constructor() :
        ViewCommand<DocumentsCaptureView>(
            "hideBluetoothLoading",
            SkipStrategy::class.java
        ) {
        override fun apply(view: DocumentsCaptureView) {
            view.hideBluetoothLoading()
        }
    }

    /**
     * Stores the widget and the flag. The apply parameter is named documentsCaptureView because
     * the property called view would otherwise be hidden by it.
     */
    inner class DisableButtonCommand internal constructor(
        val view: View,
        val disable: Boolean
    ) :
        ViewCommand<DocumentsCaptureView>(
            "disableButton",
            SkipStrategy::class.java
        ) {
        override fun apply(documentsCaptureView: DocumentsCaptureView) {
            documentsCaptureView.disableButton(view, disable)
        }
    }
}
