/*
 * Supplies Moxy with a new SplashView$$State each time SplashPresenter's view state is requested.
 */
package ru.altavan.app.ui

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SplashPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> =
        `SplashView$$State`()
}
