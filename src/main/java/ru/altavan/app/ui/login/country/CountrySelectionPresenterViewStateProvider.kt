/*
 * Supplies Moxy with a new CountrySelectionView$$State object as the view state for
 * CountrySelectionPresenter.
 */
package ru.altavan.app.ui.login.country

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CountrySelectionPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `CountrySelectionView$$State`()
    }

}
