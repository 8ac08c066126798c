/*
 * Shows a full-screen dialog that counts down the time left before a low-battery limit. The rental
 * data arrives as JSON in the arguments. It is parsed into a local copy for the confirm button,
 * and again for LowBatteryPresenter. The presenter either closes the dialog or calls setup with
 * the vehicle and the seconds remaining. setup shows the vehicle icon and formatted number and
 * starts a once-per-second RxJava countdown. onDestroy disposes that countdown. The
 * nearest-parking path goes through the presenter back to showNearestParking, which runs the
 * listener set by the host and then dismisses.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.dialog_low_battery.view.*

import moxy.presenter.InjectPresenter

import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.ui.base.BaseDialogFragment
import ru.altavan.app.ui.main.rentControlDialog.DialogFragmentRentControl

class DialogFragmentLowBattery : BaseDialogFragment(), LowBatteryView {

	@InjectPresenter
	lateinit var presenter: LowBatteryPresenter

	private var timerSubscription: Disposable? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.dialog_low_battery, container)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val activityData = Gson().fromJson((arguments
				?: throw NullPointerException())
				.getString(EXTRA_ACTIVITY_DATA_JSON), ActivityData::class.java)

		presenter.onAttach(Gson().fromJson((arguments
				?: throw NullPointerException())
				.getString(EXTRA_ACTIVITY_DATA_JSON), ActivityData::class.java))

		requireView().nearestParkingButton.setOnClickListener { presenter.onNearestParkingClick() }
		// Opens the rent-control dialog with the same activity data, then closes this one; if
		// there is no fragment manager, it only closes.
		requireView().confirmButton.setOnClickListener {
			fragmentManager?.let { DialogFragmentRentControl.newInstance(activityData).show(it, DialogFragmentRentControl::class.java.simpleName) }
			dismiss()
		}
		requireView().closeButton.setOnClickListener { dismiss() }
	}

	override fun setup(vehicle: Vehicle, secondsLeft: Long) {
		when (vehicle.model.type) {

			VehicleModel.Type.FreeFloat -> {
				// Free-float identifiers show as two groups of four digits, so "12345678" appears
				// as "1234-5678"; scooters below show up to six digits with no separator.
				requireView().vehicleNumberTextView.text = Mask("[0000]-[0000]").apply(CaretString(vehicle.vehicleInfo.identifier, vehicle.vehicleInfo.identifier.length), false).formattedText.string
				requireView().vehicleIconImageView.setImageResource(R.drawable.ic_bike)
			}

			VehicleModel.Type.Scooter -> {
				requireView().vehicleIconImageView.setImageResource(R.drawable.ic_scooter)
				requireView().vehicleNumberTextView.text = Mask("[000000]").apply(CaretString(vehicle.vehicleInfo.identifier, vehicle.vehicleInfo.identifier.length), false).formattedText.string
			}

			null -> {}
		}

		// Ticks once per second and maps the elapsed count to the seconds remaining
		if (secondsLeft > 0) timerSubscription = Observable.intervalRange(0, secondsLeft, 0, 1, TimeUnit.SECONDS)
				.addSchedulers()
				.map { secondsLeft - it - 1 }
				.subscribe { timeLeft ->

					timeLeft ?: return@subscribe requireView().lowBatteryTimer.setText(DateUtils.formatElapsedTime(0))

					requireView().lowBatteryTimer.text = DateUtils.formatElapsedTime(timeLeft)
				} else requireView().lowBatteryTimer.text = DateUtils.formatElapsedTime(0)

	}

	/**
	 * Runs the host's callback only if setInteractionListener was called before; otherwise it just
	 * dismisses.
	 */
	override fun showNearestParking() {
		interactionListener?.invoke()
		dismiss()
	}

	override fun showBluetoothProgress(need: Boolean) {}
	override fun showLocationError() {}

	private var interactionListener: (() -> Unit)? = null

	fun setInteractionListener(listener: () -> Unit) {
		interactionListener = listener
	}

	override fun onResume() {
		val params = dialog?.window?.attributes
		params?.width = WindowManager.LayoutParams.MATCH_PARENT
		params?.height = WindowManager.LayoutParams.MATCH_PARENT
		dialog?.window?.attributes = params

		super.onResume()
	}

	companion object {
		private const val EXTRA_ACTIVITY_DATA_JSON = "extra_activity_data_json"

		fun newInstance(activity: ActivityData) = DialogFragmentLowBattery().apply {
			arguments = Bundle().apply {
				putString(EXTRA_ACTIVITY_DATA_JSON, Gson().toJson(activity))
			}
			// The full-screen style is set here, before the dialog is shown, because a style set
			// after the dialog exists does not apply.
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen_TranslucentStatusBar)
		}
	}

	/**
	 * Stops the countdown so no later tick calls requireView on a fragment that has no view.
	 */
	override fun onDestroy() {
		timerSubscription?.dispose()
		super.onDestroy()
	}
}
