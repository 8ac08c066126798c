/*
 * Decides whether the low-battery dialog should stay open. If it stays, the presenter works out
 * the countdown seconds it hands to the view.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import moxy.InjectViewState

import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.ui.base.BaseDialogPresenter
import ru.altavan.app.utils.getCurrentTimeInSeconds

@InjectViewState
class LowBatteryPresenter : BaseDialogPresenter<LowBatteryView>() {

	private var activityData: ActivityData? = null

	fun onAttach(activityData: ActivityData) {

		// Data that is not low-battery closes the dialog, and no activity data is stored.
		if(!activityData.isLowBattery()){
			viewState.closeDialog()
		} else {
			this.activityData = activityData

			viewState.setup(activityData.vehicle, getRemainTime(activityData))
		}
	}

	fun onNearestParkingClick() {
		viewState.showNearestParking()
	}

	/**
	 * The holiday minutes become seconds, and the seconds since chargeRemainTimeStart are
	 * subtracted from them. For example, 10 minutes with 150 seconds gone gives 600 - 150 = 450.
	 * If 700 seconds have gone, or the minutes are null, the result is 0.
	 */
	private fun getRemainTime(activityData: ActivityData): Long {
		val start = activityData.chargeRemainTimeStart
		val now = getCurrentTimeInSeconds()
		val delta = now - start

		return (activityData.paymentHolidayMinutes?.let { it * 60 } ?: 0).toLong()
				.let {
					if (it > delta) it - delta else 0L
				}
	}
}
