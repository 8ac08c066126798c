/*
 * Gives Moxy the generated state object that stores and replays view commands for this presenter.
 */
package ru.altavan.app.ui.login.phone

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `EnterPhonePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `EnterPhoneView$$State`()
    }
}
