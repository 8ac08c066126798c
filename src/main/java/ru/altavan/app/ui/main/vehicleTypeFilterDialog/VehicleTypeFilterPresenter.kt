/*
 * Keeps the pending filter set between switch changes, writes it to storage only on apply, and
 * then tells the view.
 */
package ru.altavan.app.ui.main.vehicleTypeFilterDialog

import moxy.InjectViewState
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BaseDialogPresenter

@InjectViewState
class VehicleTypeFilterPresenter : BaseDialogPresenter<VehicleTypeFilterView>() {

    /**
     * Starts from the stored set, so applying without touching a switch saves the same set again.
     */
    var filteredVehicleTypes: Set<VehicleModel.Type> = StorageRepositoryImpl.getFilteredVehicleTypes()

    override fun onFirstViewAttach() {
        viewState.setupFilters(StorageRepositoryImpl.getFilteredVehicleTypes())
    }

    fun onFilterChanged(filteredVehicleTypes: Set<VehicleModel.Type>) {
        this.filteredVehicleTypes = filteredVehicleTypes
    }

    fun onApplyFilter() {
        StorageRepositoryImpl.putFilteredVehicleTypes(filteredVehicleTypes)
        viewState.filterApplied(filteredVehicleTypes)
    }
}
