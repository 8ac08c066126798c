/*
 * Gives Moxy a new UserRequestsView$$State each time it asks for this presenter's view state.
 */
package ru.altavan.app.ui.main.userRequests

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `UserRequestsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView?> {
        return `UserRequestsView$$State`()
    }
}
