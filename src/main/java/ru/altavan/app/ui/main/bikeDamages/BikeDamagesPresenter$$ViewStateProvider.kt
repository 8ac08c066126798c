/*
 * Gives Moxy a new BikeDamagesView$$State each time it asks for this presenter's view state.
 */
package ru.altavan.app.ui.main.bikeDamages

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `BikeDamagesPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView?> {
        return `BikeDamagesView$$State`()
    }
}
