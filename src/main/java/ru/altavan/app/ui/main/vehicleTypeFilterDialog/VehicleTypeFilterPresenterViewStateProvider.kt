/*
 * Gives Moxy the view state for VehicleTypeFilterPresenter, a new VehicleTypeFilterView$$State on
 * each call.
 */
package ru.altavan.app.ui.main.vehicleTypeFilterDialog

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `VehicleTypeFilterPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `VehicleTypeFilterView$$State`()
    }
}
