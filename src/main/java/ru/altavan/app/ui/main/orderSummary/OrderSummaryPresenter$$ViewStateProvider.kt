/*
 * Hands Moxy a new OrderSummaryView$$State on each call, to be used as the presenter's view state.
 */
package ru.altavan.app.ui.main.orderSummary

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OrderSummaryPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `OrderSummaryView$$State`()
    }
}
