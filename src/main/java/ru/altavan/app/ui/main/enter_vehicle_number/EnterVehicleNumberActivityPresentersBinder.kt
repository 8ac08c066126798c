/*
 * Moxy binder declaring one presenter field on EnterVehicleNumberActivity: it asks the activity to
 * create the presenter, then writes the instance back into the activity's presenter property.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

class `EnterVehicleNumberActivity$$PresentersBinder` : PresenterBinder<EnterVehicleNumberActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<in EnterVehicleNumberActivity>> =
        mutableListOf<PresenterField<in EnterVehicleNumberActivity>>().also {
            it.add(object : PresenterField<EnterVehicleNumberActivity>(
                "presenter", null, EnterVehicleNumberPresenter::class.java) {
                override fun providePresenter(objectInstance: EnterVehicleNumberActivity) = objectInstance.providePresenter()
                // The cast throws ClassCastException if Moxy hands over any other presenter type.
                override fun bind(objectInstance: EnterVehicleNumberActivity, presenter: MvpPresenter<*>?) { objectInstance.presenter = presenter as EnterVehicleNumberPresenter }
            })
        }
}
