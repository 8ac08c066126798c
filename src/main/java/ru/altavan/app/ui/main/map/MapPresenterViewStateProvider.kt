/*
 * Moxy ViewStateProvider for MapPresenter that returns a new MapView$$State on each getViewState
 * call.
 */
package ru.altavan.app.ui.main.map

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MapPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> =
        `MapView$$State`()

}
