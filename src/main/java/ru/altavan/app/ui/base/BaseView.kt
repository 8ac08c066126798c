/*
 * Declares the error, loading and button commands shared by every screen's view. Each command uses
 * Moxy's SkipStrategy, so it runs only on a view that is attached at that moment. It is not kept
 * in the view state and is not replayed when the view reattaches.
 */
package ru.altavan.app.ui.base

import android.view.View
import moxy.MvpView
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

interface BaseView : MvpView {

    @StateStrategyType(SkipStrategy::class)
    fun showNetworkError()

    @StateStrategyType(SkipStrategy::class)
    fun showUnknownError()

    @StateStrategyType(SkipStrategy::class)
    fun showError(message: String)

    @StateStrategyType(SkipStrategy::class)
    fun showAuthorizationError()

    @StateStrategyType(SkipStrategy::class)
    fun showNotFoundError()

    @StateStrategyType(SkipStrategy::class)
    fun showInternalServerError()

    @StateStrategyType(SkipStrategy::class)
    fun showBadGatewayError()

    @StateStrategyType(SkipStrategy::class)
    fun showLoading()

    @StateStrategyType(SkipStrategy::class)
    fun showBluetoothLoading()

    @StateStrategyType(SkipStrategy::class)
    fun hideLoading()

    @StateStrategyType(SkipStrategy::class)
    fun hideBluetoothLoading()

    /**
     * Passing true for block disables the button; passing false enables it.
     */
    @StateStrategyType(SkipStrategy::class)
    fun disableButton(buttonView: View, block: Boolean)
}
