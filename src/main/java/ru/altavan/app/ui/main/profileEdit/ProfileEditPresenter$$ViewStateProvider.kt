/*
 * Supplies Moxy with a new ProfileEditView$$State to hold this presenter's view commands.
 */
package ru.altavan.app.ui.main.profileEdit

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ProfileEditPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ProfileEditView$$State`()
}
