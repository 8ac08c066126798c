/*
 * Gives Moxy a new PacketsView$$State whenever it needs the view state for PacketsPresenter.
 */
package ru.altavan.app.ui.main.wallet.fragment.packets

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `PacketsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `PacketsView$$State`()
    }
}
