/*
 * Supplies Moxy with the view state for BindingCardsPresenter, a new BindingCardsView$$State on
 * each getViewState call.
 */
package ru.altavan.app.ui.main.wallet.fragment.binding_cards

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `BindingCardsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `BindingCardsView$$State`()
    }
}
