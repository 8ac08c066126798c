/*
 * Gives Moxy a new DepositUpgradeView$$State whenever it needs the view state for this presenter.
 */
package ru.altavan.app.ui.depositUpgrade

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy locates this class by name
class `DepositUpgradePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `DepositUpgradeView$$State`()
    }
}
