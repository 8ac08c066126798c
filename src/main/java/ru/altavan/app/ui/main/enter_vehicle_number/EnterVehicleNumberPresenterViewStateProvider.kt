/*
 * Gives Moxy the view state for EnterVehicleNumberPresenter: each getViewState call builds a new
 * EnterVehicleNumberView$$State.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `EnterVehicleNumberPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `EnterVehicleNumberView$$State`()
    }
}
