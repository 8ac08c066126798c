/*
 * Commands the filter presenter sends to its dialog view.
 */
package ru.altavan.app.ui.main.vehicleTypeFilterDialog

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseDialogView

interface VehicleTypeFilterView : BaseDialogView {

    /**
     * Only the latest switch setup is kept and replayed when a view attaches again.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setupFilters(filteredVehicleTypes: Set<VehicleModel.Type>)

    /**
     * This call is not queued, so if no view is attached when the filter is applied, the callback
     * and dismiss never happen.
     */
    @StateStrategyType(SkipStrategy::class)
    fun filterApplied(filteredVehicleTypes: Set<VehicleModel.Type>)
}
