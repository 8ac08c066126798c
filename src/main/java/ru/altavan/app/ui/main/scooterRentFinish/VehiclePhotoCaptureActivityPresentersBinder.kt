/*
 * Binds the activity's mPresenter field for Moxy: getPresenterFields reports the single field, and
 * MPresenterBinder creates the presenter through the activity's providePresenter and assigns it
 * back to the field.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import java.util.ArrayList

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

class `VehiclePhotoCaptureActivity$$PresentersBinder` : PresenterBinder<VehiclePhotoCaptureActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<in VehiclePhotoCaptureActivity>> {
        val presenters = ArrayList<PresenterField<in VehiclePhotoCaptureActivity>>(1)
        presenters.add(MPresenterBinder())
        return presenters
    }

    inner class MPresenterBinder : PresenterField<VehiclePhotoCaptureActivity>
        (
        "mPresenter",
        null,
        VehiclePhotoCapturePresenter::class.java
    ) {
        /**
         * Both methods require a non-null target, and the presenter must be a
         * VehiclePhotoCapturePresenter or the cast throws.
         */
        override fun bind(target: VehiclePhotoCaptureActivity?, presenter: MvpPresenter<*>?) {
            target!!.mPresenter = presenter as VehiclePhotoCapturePresenter
        }

        override fun providePresenter(target: VehiclePhotoCaptureActivity?): MvpPresenter<*> {
            return target!!.providePresenter()
        }
    }
}
