package ru.altavan.app.ui.main.wallet

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Supplies Moxy with a fresh MyWalletView$$State each time a presenter's view state is created.
 */
class `MyWalletPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `MyWalletView$$State`()
    }
}
