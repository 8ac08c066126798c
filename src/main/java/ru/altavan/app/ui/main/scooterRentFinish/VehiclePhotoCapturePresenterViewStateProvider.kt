package ru.altavan.app.ui.main.scooterRentFinish

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy resolves this provider by the "$$ViewStateProvider" naming convention
class `VehiclePhotoCapturePresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Each call returns a new view state, so presenters never share command history.
     */
    override fun getViewState(): MvpViewState<out MvpView> {
        return `VehiclePhotoCaptureView$$State`()
    }
}
