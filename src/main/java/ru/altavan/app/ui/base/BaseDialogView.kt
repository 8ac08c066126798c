/*
 * Declares the commands shared by dialog screens, with Moxy strategies deciding how each command
 * is replayed to a reattached view.
 */
package ru.altavan.app.ui.base

import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

/**
 * By default a new call replaces earlier calls to the same method, so only the latest one is
 * replayed.
 */
@StateStrategyType(value = AddToEndSingleStrategy::class)
interface BaseDialogView : MvpView {

    fun showLoading(needShow: Boolean)

    /**
     * Runs once, waiting for an attached view if needed, and is never replayed.
     */
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun showError(message: String)

    /**
     * Dropped when no view is attached, and never stored.
     */
    @StateStrategyType(value = SkipStrategy::class)
    fun showAuthorizationError()

    @StateStrategyType(value = SkipStrategy::class)
    fun showNotFoundError()

    @StateStrategyType(value = SkipStrategy::class)
    fun showInternalServerError()

    @StateStrategyType(value = SkipStrategy::class)
    fun showBadGatewayError()

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun showNetworkError()

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun showUnknownError()

    fun showBluetoothProgress(need: Boolean)

    fun showLocationError()

    fun closeDialog()
}
