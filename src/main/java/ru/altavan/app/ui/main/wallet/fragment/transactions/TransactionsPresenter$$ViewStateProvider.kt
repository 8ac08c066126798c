/*
 * Hands Moxy a new TransactionsView$$State each time the presenter's view state is requested.
 */
package ru.altavan.app.ui.main.wallet.fragment.transactions

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `TransactionsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `TransactionsView$$State`()
    }
}
