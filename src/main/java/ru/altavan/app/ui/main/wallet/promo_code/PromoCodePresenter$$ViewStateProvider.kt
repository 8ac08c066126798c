/*
 * Supplies the presenter's view state; each call returns a new PromoCodeView$$State that queues
 * commands for the view.
 */
package ru.altavan.app.ui.main.wallet.promo_code

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `PromoCodePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `PromoCodeView$$State`()
    }
}
