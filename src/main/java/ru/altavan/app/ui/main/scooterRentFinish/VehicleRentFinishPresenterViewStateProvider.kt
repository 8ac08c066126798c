/*
 * Gives Moxy a new VehicleRentFinishView$$State as the view state for VehicleRentFinishPresenter.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `VehicleRentFinishPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `VehicleRentFinishView$$State`()
    }
}
