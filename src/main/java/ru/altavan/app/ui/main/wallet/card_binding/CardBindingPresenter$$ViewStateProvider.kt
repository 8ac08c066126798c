/*
 * Gives Moxy a new CardBindingView$$State whenever CardBindingPresenter needs its view state.
 */
package ru.altavan.app.ui.main.wallet.card_binding

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CardBindingPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `CardBindingView$$State`()

}
