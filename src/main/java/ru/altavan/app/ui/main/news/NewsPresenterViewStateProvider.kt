/*
 * Gives Moxy the view state for NewsPresenter, a new NewsView$$State on each call.
 */
package ru.altavan.app.ui.main.news

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `NewsPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView?> {
        return `NewsView$$State`()
    }
}
