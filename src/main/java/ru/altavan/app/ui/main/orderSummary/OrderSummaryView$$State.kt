/*
 * Forwards every OrderSummaryView call from the presenter to the attached views through Moxy's
 * view-state layer. Each override wraps its arguments in a matching inner ViewCommand and passes
 * it to viewCommands.beforeApply. It then calls the same method on every view in views and passes
 * the command to afterApply. Every command here is built with SkipStrategy, so Moxy keeps none of
 * them for replay: a call made while no view is attached returns early and is lost. A view
 * attached later sees only later calls. Each command's apply repeats the same call on one view,
 * for whenever the command queue applies it.
 */
package ru.altavan.app.ui.main.orderSummary

import android.view.View
import java.io.File

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.SkipStrategy

import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.Order

/**
 * Implements OrderSummaryView itself, so the presenter can call it as if it were a view; views,
 * viewCommands and hasNotView come from MvpViewState.
 */
class `OrderSummaryView$$State` : MvpViewState<OrderSummaryView>(), OrderSummaryView {

    /**
     * A null order is wrapped and forwarded as is; nothing here checks it, so each view's
     * showSummary must accept null.
     */
    override fun showSummary(order: Order?) {
        val command = ShowSummaryCommand(order)
        // beforeApply runs before any view sees the call; under SkipStrategy the queue keeps
        // nothing from it.
        viewCommands.beforeApply(command)

        // With no view attached the method stops here and afterApply is never reached, so the
        // summary is dropped rather than shown when a view attaches later.
        if (hasNotView()) {
            return
        }

        // Every attached view receives the same order in turn; with two views attached,
        // showSummary runs twice, once per view.
        for (view in views) {
            view.showSummary(order)
        }

        // afterApply is reached only after all attached views have handled the call.
        viewCommands.afterApply(command)
    }

    /**
     * The track list may be null and is passed on unchanged, like the order above.
     */
    override fun showOrderRoute(track: List<MapCoordinates>?) {
        val command = ShowOrderRouteCommand(track)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showOrderRoute(track)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The list is non-null but may be empty; it reaches each view unchanged, so any handling of an
     * empty list is up to the view.
     */
    override fun focusArea(coordinates: List<MapCoordinates>) {
        val command = FocusAreaCommand(coordinates)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.focusArea(coordinates)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Same flow as the other calls: build the command, pass it to beforeApply, stop if no view is
     * attached, call every view, then afterApply.
     */
    override fun focusPoint(coordinates: MapCoordinates) {
        val command = FocusPointCommand(coordinates)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.focusPoint(coordinates)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Start and end locations are separate commands, so one endpoint can be drawn without the
     * other, and each is dropped on its own if no view is attached.
     */
    override fun drawStartLocation(coordinates: MapCoordinates) {
        val command = DrawStartLocationCommand(coordinates)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.drawStartLocation(coordinates)
        }

        viewCommands.afterApply(command)
    }

    override fun drawEndLocation(coordinates: MapCoordinates) {
        val command = DrawEndLocationCommand(coordinates)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.drawEndLocation(coordinates)
        }

        viewCommands.afterApply(command)
    }

    /**
     * The address string is forwarded without checks; an empty string reaches the views as it is.
     */
    override fun showStartPlaceName(address: String) {
        val command = ShowStartPlaceNameCommand(address)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showStartPlaceName(address)
        }

        viewCommands.afterApply(command)
    }

    override fun showFinishPlaceName(address: String) {
        val command = ShowFinishPlaceNameCommand(address)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showFinishPlaceName(address)
        }

        viewCommands.afterApply(command)
    }

    /**
     * closeScreen carries no data; if no view is attached, the close request is dropped and is not
     * repeated when a view attaches.
     */
    override fun closeScreen() {
        val command = CloseScreenCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.closeScreen()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Like closeScreen, a rate-app request issued while no view is attached is not shown later.
     */
    override fun showRateAppDialog() {
        val command = ShowRateAppDialogCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showRateAppDialog()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The File reference is passed to each view; nothing here checks that it exists or what it
     * contains.
     */
    override fun openPdf(file: File) {
        val command = OpenPdfCommand(file)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.openPdf(file)
        }

        viewCommands.afterApply(command)
    }

    /**
     * This and the error and loading calls below are not declared in OrderSummaryView, so they
     * override methods inherited through BaseView; they follow the same forward-or-drop flow.
     */
    override fun showNetworkError() {
        val command = ShowNetworkErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNetworkError()
        }

        viewCommands.afterApply(command)
    }

    override fun showUnknownError() {
        val command = ShowUnknownErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showUnknownError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * The message text is forwarded unchanged to every attached view.
     */
    override fun showError(message: String) {
        val command = ShowErrorCommand(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showError(message)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Each error kind has its own call and command with no arguments, so a view can react to each
     * one separately.
     */
    override fun showAuthorizationError() {
        val command = ShowAuthorizationErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showAuthorizationError()
        }

        viewCommands.afterApply(command)
    }

    override fun showNotFoundError() {
        val command = ShowNotFoundErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNotFoundError()
        }

        viewCommands.afterApply(command)
    }

    override fun showInternalServerError() {
        val command = ShowInternalServerErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showInternalServerError()
        }

        viewCommands.afterApply(command)
    }

    override fun showBadGatewayError() {
        val command = ShowBadGatewayErrorCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBadGatewayError()
        }

        viewCommands.afterApply(command)
    }

    /**
     * showLoading and hideLoading are separate skipped commands, so a view that attaches after a
     * hideLoading was dropped is not told to hide.
     */
    override fun showLoading() {
        val command = ShowLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideLoading() {
        val command = HideLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.hideLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Bluetooth loading has its own pair of calls, separate from showLoading and hideLoading.
     */
    override fun showBluetoothLoading() {
        val command = ShowBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    override fun hideBluetoothLoading() {
        val command = HideBluetoothLoadingCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.hideBluetoothLoading()
        }

        viewCommands.afterApply(command)
    }

    /**
     * Both the View and the enabled flag are passed unchanged to each attached view.
     */
    override fun disableButton(button: View, enabled: Boolean) {
        val command = DisableButtonCommand(button, enabled)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.disableButton(button, enabled)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Each inner class captures one call's arguments; the string names the command, SkipStrategy
     * tells the queue how to treat it, and apply repeats the call on a single view.
     */
    inner class DisableButtonCommand(val button: View, val enabled: Boolean) : ViewCommand<OrderSummaryView>("disableButton", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.disableButton(button, enabled)
        }
    }

    inner class HideBluetoothLoadingCommand : ViewCommand<OrderSummaryView>("hideBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.hideBluetoothLoading()
        }
    }

    inner class ShowBluetoothLoadingCommand : ViewCommand<OrderSummaryView>("showBluetoothLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showBluetoothLoading()
        }
    }

    inner class HideLoadingCommand : ViewCommand<OrderSummaryView>("hideLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.hideLoading()
        }
    }

    inner class ShowLoadingCommand : ViewCommand<OrderSummaryView>("showLoading", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showLoading()
        }
    }

    inner class ShowBadGatewayErrorCommand : ViewCommand<OrderSummaryView>("showBadGatewayError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showBadGatewayError()
        }
    }

    inner class ShowInternalServerErrorCommand : ViewCommand<OrderSummaryView>("showInternalServerError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showInternalServerError()
        }
    }

    inner class ShowNotFoundErrorCommand : ViewCommand<OrderSummaryView>("showNotFoundError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showNotFoundError()
        }
    }

    inner class ShowAuthorizationErrorCommand : ViewCommand<OrderSummaryView>("showAuthorizationError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showAuthorizationError()
        }
    }

    /**
     * message is stored so apply can repeat showError with the same text.
     */
    inner class ShowErrorCommand(val message: String) : ViewCommand<OrderSummaryView>("showError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showError(message)
        }
    }

    inner class ShowUnknownErrorCommand : ViewCommand<OrderSummaryView>("showUnknownError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showUnknownError()
        }
    }

    inner class ShowNetworkErrorCommand : ViewCommand<OrderSummaryView>("showNetworkError", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showNetworkError()
        }
    }

    /**
     * Holds the File reference given to openPdf.
     */
    inner class OpenPdfCommand(val file: File) : ViewCommand<OrderSummaryView>("openPdf", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.openPdf(file)
        }
    }

    inner class ShowRateAppDialogCommand : ViewCommand<OrderSummaryView>("showRateAppDialog", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showRateAppDialog()
        }
    }

    inner class CloseScreenCommand : ViewCommand<OrderSummaryView>("closeScreen", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.closeScreen()
        }
    }

    inner class ShowFinishPlaceNameCommand(val address: String) : ViewCommand<OrderSummaryView>("showFinishPlaceName", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showFinishPlaceName(address)
        }
    }

    inner class ShowStartPlaceNameCommand(val address: String) : ViewCommand<OrderSummaryView>("showStartPlaceName", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showStartPlaceName(address)
        }
    }

    inner class DrawEndLocationCommand(val coordinates: MapCoordinates) : ViewCommand<OrderSummaryView>("drawEndLocation", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.drawEndLocation(coordinates)
        }
    }

    inner class DrawStartLocationCommand(val coordinates: MapCoordinates) : ViewCommand<OrderSummaryView>("drawStartLocation", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.drawStartLocation(coordinates)
        }
    }

    /**
     * Focusing on a single point and focusing on an area are distinct commands with distinct
     * argument types.
     */
    inner class FocusPointCommand(val coordinates: MapCoordinates) : ViewCommand<OrderSummaryView>("focusPoint", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.focusPoint(coordinates)
        }
    }

    inner class FocusAreaCommand(val coordinates: List<MapCoordinates>) : ViewCommand<OrderSummaryView>("focusArea", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.focusArea(coordinates)
        }
    }

    /**
     * track stays nullable here, matching showOrderRoute.
     */
    inner class ShowOrderRouteCommand(val track: List<MapCoordinates>?) : ViewCommand<OrderSummaryView>("showOrderRoute", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showOrderRoute(track)
        }
    }

    /**
     * order stays nullable here, matching showSummary.
     */
    inner class ShowSummaryCommand(val order: Order?) : ViewCommand<OrderSummaryView>("showSummary", SkipStrategy::class.java) {
        override fun apply(view: OrderSummaryView) {
            view.showSummary(order)
        }
    }

}
