package ru.altavan.app.ui.main.search

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Supplies the SearchView$$State instance that Moxy uses as this presenter's view state.
 */
class `SearchPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> =
        `SearchView$$State`()
}
