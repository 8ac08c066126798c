/*
 * Runs a photo-capture screen as a small state machine. The page passed to onAttach picks a
 * capture state, a taken photo switches to ConfirmPhoto, and accepting hands the stored uri to the
 * view. Each assignment to mCurrentState runs its setter, which forwards the state to viewState.
 * requestedPage is kept so that a permission grant and a reshoot both return to the same capture
 * state; before onAttach it is LockPhoto.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.net.Uri

import moxy.InjectViewState

import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class VehiclePhotoCapturePresenter(analyticService: AnalyticService) : BasePresenter<VehiclePhotoCaptureView>(analyticService) {
    /**
     * Only onScooterPhotoTaken sets this. It stays null until the first photo, and a reshoot
     * leaves the old uri in place until the next photo replaces it.
     */
    private var vehiclePhotoUri: Uri? = null
    /**
     * The initializer writes the backing field directly, so this starting value is not sent to the
     * view; only later assignments reach setState.
     */
    private var mCurrentState: VehiclePhotoCaptureView.State = VehiclePhotoCaptureView.State.TakeScooterLockPhoto
        set(state) {
            field = state
            viewState.setState(field)
        }
    private var requestedPage: RequestedPages = RequestedPages.LockPhoto

    fun onAttach(requestedPage: RequestedPages) {
        // The when is used as an expression, so adding a RequestedPages constant fails to compile
        // until this mapping and the two below cover it.
        mCurrentState = when (requestedPage) {
            VehiclePhotoCapturePresenter.RequestedPages.LockPhoto -> VehiclePhotoCaptureView.State.TakeScooterLockPhoto
            VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralPhoto -> VehiclePhotoCaptureView.State.TakeScooterGeneralPhoto
            VehiclePhotoCapturePresenter.RequestedPages.BikeGeneralPhoto -> VehiclePhotoCaptureView.State.TakeBikeGeneralPhoto
            VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralFreePhoto -> VehiclePhotoCaptureView.State.TakeScooterGeneralFreePhoto
        }
        this.requestedPage = requestedPage
    }

    fun onScooterPhotoTaken(uri: Uri) {
        mCurrentState = VehiclePhotoCaptureView.State.ConfirmPhoto
        vehiclePhotoUri = uri
    }

    fun onAcceptPhotoClick() {
        // Requires an earlier onScooterPhotoTaken; with no stored uri the !! throws
        // NullPointerException.
        viewState.finishVehiclePhotoCapturing(vehiclePhotoUri!!)
    }

    fun onPermissionGranted() {
        mCurrentState = when (requestedPage) {
            VehiclePhotoCapturePresenter.RequestedPages.LockPhoto -> VehiclePhotoCaptureView.State.TakeScooterLockPhoto
            VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralPhoto -> VehiclePhotoCaptureView.State.TakeScooterGeneralPhoto
            VehiclePhotoCapturePresenter.RequestedPages.BikeGeneralPhoto -> VehiclePhotoCaptureView.State.TakeBikeGeneralPhoto
            VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralFreePhoto -> VehiclePhotoCaptureView.State.TakeScooterGeneralFreePhoto
        }
    }

    fun onReshootPhotoClick() {
        mCurrentState = when (requestedPage) {
            VehiclePhotoCapturePresenter.RequestedPages.LockPhoto -> VehiclePhotoCaptureView.State.TakeScooterLockPhoto
            VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralPhoto -> VehiclePhotoCaptureView.State.TakeScooterGeneralPhoto
            VehiclePhotoCapturePresenter.RequestedPages.BikeGeneralPhoto -> VehiclePhotoCaptureView.State.TakeBikeGeneralPhoto
            VehiclePhotoCapturePresenter.RequestedPages.ScooterGeneralFreePhoto -> VehiclePhotoCaptureView.State.TakeScooterGeneralFreePhoto
        }
    }

    enum class RequestedPages {
        LockPhoto,
        ScooterGeneralPhoto,
        BikeGeneralPhoto,
        ScooterGeneralFreePhoto
    }
}
