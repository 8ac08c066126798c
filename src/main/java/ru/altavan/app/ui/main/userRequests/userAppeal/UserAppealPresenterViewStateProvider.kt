/*
 * Tells Moxy to give UserAppealPresenter a new UserAppealView$$State as its view state.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `UserAppealPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `UserAppealView$$State`()
}
