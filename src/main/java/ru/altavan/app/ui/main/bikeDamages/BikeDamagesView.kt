/*
 * Declares the screen contract a presenter drives while a vehicle damage report is being filled
 * in: vehicle number and address, damage photos, bike or scooter damage selectors, send-button
 * state and exit. By default each method uses AddToEndSingleStrategy, so the latest call is kept
 * and replayed to a re-attached view.
 */
package ru.altavan.app.ui.main.bikeDamages

import android.net.Uri
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.BikeDamageResponse
import ru.altavan.app.data.api.model.ScooterDamageResponse
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface BikeDamagesView : BaseView {
    fun setVehicleNumber(vehicleNumber: String)
    fun showBikeAddress(bikeAddress: String)
    fun blockDamagesUi(block: Boolean)
    fun setupPhoto(damagePhotosUri: MutableList<Uri>)
    fun onPhotoAdded()
    fun onPhotoRemoved(position: Int)
    fun setupBikeDamagesSelector(availableDamages: List<BikeDamageResponse>)
    fun setupScooterDamagesSelector(availableDamages: List<ScooterDamageResponse>)
    fun enableSendButton(enable: Boolean)
    fun exit()
    fun setupVehicleType(vehicleType: VehicleModel.Type)
    /**
     * Overrides the class-level strategy, so the error is delivered once and then dropped instead
     * of being replayed.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showBikeNumberError()
}
