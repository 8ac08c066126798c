/*
 * Holds the report for one vehicle while the screen is open. Both request bodies exist, but
 * vehicleType picks one: Scooter uses scooterBody, and every other type uses bikeBody, in the
 * load, photo and send paths alike. Checkbox callbacks edit a body's damage list and switch the
 * send button. Photos go to photoUriList and to the body's photos at the same index. onSendClick
 * fills in the comment and sends, and it closes the screen on success.
 */
package ru.altavan.app.ui.main.bikeDamages

import android.net.Uri

import io.reactivex.Completable
import io.reactivex.Single

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.BikeDamagesRequestBody
import ru.altavan.app.data.api.model.DamageTypesBike
import ru.altavan.app.data.api.model.DamageTypesScooter
import ru.altavan.app.data.api.model.ScooterDamagesRequestBody
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

/**
 * Reports damage of one bike or scooter: the damage types still open for it, photos and a comment,
 * sent to request/damageforbike or request/damageforscooter. Sending needs at least one type.
 */
@InjectViewState
class BikeDamagesPresenter(analyticService: AnalyticService,
                           private val configRepository: ConfigRepository,
                           private val vehicleNumber: String,
                           private val vehicleType: VehicleModel.Type) : BasePresenter<BikeDamagesView>(analyticService) {

    private val bikeBody = BikeDamagesRequestBody(bikeNumber = vehicleNumber)
    private val scooterBody = ScooterDamagesRequestBody(bikeNumber = vehicleNumber)
    private val photoUriList: MutableList<Uri> = mutableListOf()
    /**
     * Resolved on each read, so it points at the photo list of the body that will be sent.
     */
    private val photos get() = if (vehicleType == VehicleModel.Type.Scooter) scooterBody.photos else bikeBody.photos

    override fun onFirstViewAttach() {
        viewState.setVehicleNumber(vehicleNumber)
        viewState.setupVehicleType(vehicleType)
        // Send stays off until the first damage type is checked.
        viewState.enableSendButton(false)
        val repository = VehicleDamagesRepositoryProvider.INSTANCE
        if (vehicleType == VehicleModel.Type.Scooter)
            load(repository.getDamagesForScooter(vehicleNumber, null)) { viewState.setupScooterDamagesSelector(it.scooterDamages) }
        else load(repository.getDamagesForBike(vehicleNumber, null)) { viewState.setupBikeDamagesSelector(it.bikeDamages) }
    }

    /**
     * showLoading and hideLoading bracket the request; doFinally runs after a success and after an
     * error alike.
     */
    private fun <T> load(damages: Single<T>, show: (T) -> Unit) {
        damages.addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe(show, this::handleError)
                .track()
    }

    fun onBikeDamageChecked(damage: DamageTypesBike, isChecked: Boolean) {
        if (isChecked) bikeBody.damageBikes += damage else bikeBody.damageBikes -= damage
        // Send is enabled only while at least one type is checked. Checking A and then unchecking
        // A leaves the list empty and turns send off again.
        viewState.enableSendButton(bikeBody.damageBikes.isNotEmpty())
    }

    fun onScooterDamageChecked(damage: DamageTypesScooter, isChecked: Boolean) {
        if (isChecked) scooterBody.damageBikes += damage else scooterBody.damageBikes -= damage
        viewState.enableSendButton(scooterBody.damageBikes.isNotEmpty())
    }

    fun onTakePhoto(photoUri: Uri, base64Image: String) {
        photoUriList += photoUri
        // Both lists grow together, so index i in photoUriList and in photos is the same picture.
        photos += base64Image
        viewState.setupPhoto(photoUriList)
        viewState.onPhotoAdded()
    }

    fun onPhotoRemoved(position: Int) {
        // position must be a valid index. Removing it from both lists keeps them aligned: for
        // example, removing index 1 from [a,b,c] gives [a,c] in each.
        photoUriList.removeAt(position)
        photos.removeAt(position)
        viewState.setupPhoto(photoUriList)
        viewState.onPhotoRemoved(position)
    }

    fun getWidthPhoto(): Float = configRepository.getWidthForPhotoProblems().toFloat()

    fun onSendClick(comment: String) {
        val repository = VehicleDamagesRepositoryProvider.INSTANCE
        val send: Completable = if (vehicleType == VehicleModel.Type.Scooter) {
            // A number that fails the check shows an error and returns before anything is sent or
            // blocked.
            if (!scooterBody.isBikeNumberCorrect()) return viewState.showBikeNumberError()
            scooterBody.comment = comment
            repository.sendScooterDamagesRequest(scooterBody)
        } else {
            if (!bikeBody.isBikeNumberCorrect()) return viewState.showBikeNumberError()
            bikeBody.comment = comment
            repository.sendBikeDamagesRequest(bikeBody)
        }
        // Blocking on subscribe prevents a second send while one is running. Only a failure
        // unblocks, because success closes the screen.
        send.addSchedulers()
                .doOnSubscribe { viewState.blockDamagesUi(true) }
                .subscribe({ viewState.exit() }, { error ->
                    viewState.blockDamagesUi(false)
                    handleError(error)
                })
                .track()
    }
}
