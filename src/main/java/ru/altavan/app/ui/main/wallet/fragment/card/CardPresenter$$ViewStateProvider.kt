/*
 * Supplies Moxy with a new CardView$$State each time CardPresenter's view state is requested.
 */
package ru.altavan.app.ui.main.wallet.fragment.card

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CardPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `CardView$$State`()
    }
}
