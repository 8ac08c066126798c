/*
 * Gives Moxy the D3sView$$State instance that buffers commands sent to D3sView.
 */
package ru.altavan.app.ui.main.wallet.d3s

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `D3sPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `D3sView$$State`()
    }
}
