/*
 * Supplies Moxy with a new FullRegistrationView$$State whenever it needs a view state for
 * FullRegistrationPresenter.
 */
package ru.altavan.app.ui.main.fullRegistration

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `FullRegistrationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView?> {
        return `FullRegistrationView$$State`()
    }
}
