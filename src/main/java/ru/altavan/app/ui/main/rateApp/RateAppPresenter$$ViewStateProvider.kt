/*
 * Gives Moxy a new RateAppView$$State as the view state for RateAppPresenter.
 */
package ru.altavan.app.ui.main.rateApp

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `RateAppPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `RateAppView$$State`()
    }
}
