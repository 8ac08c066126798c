/*
 * Declares three splash-specific view calls on top of BaseView, each marked SkipStrategy so that
 * it reaches only the views attached at that moment.
 */
package ru.altavan.app.ui

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

interface SplashView: BaseView {
    @StateStrategyType(value = SkipStrategy::class)
    fun showNextScreen(scannedVehicleNumber: String?)

    @StateStrategyType(value = SkipStrategy::class)
    fun showUnauthorizedNextScreen()

    @StateStrategyType(value = SkipStrategy::class)
    fun showAppUpdateSuggestionDialog()
}
