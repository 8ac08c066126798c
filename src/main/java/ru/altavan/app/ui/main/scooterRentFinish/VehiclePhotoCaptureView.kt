/*
 * Declares the calls the presenter sends to its screen and the states it can show. The annotation
 * gives both methods AddToEndSingleStrategy, so only the latest call of each is kept for replay.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.net.Uri

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface VehiclePhotoCaptureView : BaseView {
    fun finishVehiclePhotoCapturing(vehiclePhotoUri: Uri)
    fun setState(state: State)

    enum class State {
        CheckPermissions,
        TakeScooterLockPhoto,
        TakeScooterGeneralPhoto,
        TakeBikeGeneralPhoto,
        ConfirmPhoto,
        TakeScooterGeneralFreePhoto
    }
}
