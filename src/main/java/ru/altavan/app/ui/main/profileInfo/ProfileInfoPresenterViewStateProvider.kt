package ru.altavan.app.ui.main.profileInfo

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy finds this provider by the "$$ViewStateProvider" class name
class `ProfileInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Each presenter gets a fresh state object that relays its view commands.
     */
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ProfileInfoView$$State`()
    }
}
