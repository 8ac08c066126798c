/*
 * Gives Moxy the OrderHistoryView view state to create for OrderHistoryPresenter.
 */
package ru.altavan.app.ui.main.orderHistory

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OrderHistoryPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `OrderHistoryView$$State`()
    }
}
