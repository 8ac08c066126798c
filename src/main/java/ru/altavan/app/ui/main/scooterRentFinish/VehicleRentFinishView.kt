/*
 * Declares what the presenter can tell the screen: which Step of the flow to show, when to close,
 * when to take lock or general photos, and which errors to show. The interface-level strategy
 * keeps only the latest setStep and closeScreen for replay.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface VehicleRentFinishView : BaseView {
    fun setStep(step: Step)
    fun closeScreen()
    /**
     * Photo and error requests are delivered once and are not replayed.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun takeLockPhoto()
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun takeGeneralPhoto(vehicleType: VehicleModel.Type)
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showPhotoError()
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showLocationError()

    enum class Step {
        ScooterLocking,
        ScooterLockCodeReset,
        ScooterGeneralPhoto,
        ScooterCheckList,
        ScooterFreeCheckList,
        BikeGeneralPhoto,
        BikeCheckList,
        SendingPhotos
    }
}
