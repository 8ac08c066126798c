/*
 * Gives Moxy a new BicycleFinishRentHintView$$State instance as the view state for
 * BicycleFinishRentHintPresenter.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `BicycleFinishRentHintPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `BicycleFinishRentHintView$$State`()
    }
}
