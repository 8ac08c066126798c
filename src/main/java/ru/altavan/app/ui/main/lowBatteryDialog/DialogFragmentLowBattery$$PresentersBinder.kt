/*
 * Connects DialogFragmentLowBattery to its presenter through Moxy. The one field entry creates a
 * new LowBatteryPresenter when Moxy asks for one and casts it into the fragment's presenter
 * property when binding.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `DialogFragmentLowBattery$$PresentersBinder` : moxy.PresenterBinder<DialogFragmentLowBattery>() {
	override fun getPresenterFields(): MutableList<PresenterField<in DialogFragmentLowBattery>> {
		val list = ArrayList<PresenterField<in DialogFragmentLowBattery>>(1)

		list.add(PresenterBinder())

		return list
	}
	inner class PresenterBinder : PresenterField<DialogFragmentLowBattery>("presenter", null, LowBatteryPresenter::class.java) {
		override fun bind(battery: DialogFragmentLowBattery, presenter: MvpPresenter<*>) {
			battery.presenter = presenter as LowBatteryPresenter
		}

		override fun providePresenter(battery: DialogFragmentLowBattery): MvpPresenter<*> {
			return LowBatteryPresenter()
		}
	}
}
