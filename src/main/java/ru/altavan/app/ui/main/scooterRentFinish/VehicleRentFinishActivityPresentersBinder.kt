/*
 * Connects Moxy to VehicleRentFinishActivity by reporting its one presenter field, mPresenter, and
 * assigning into it the instance the activity itself provides.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

class `VehicleRentFinishActivity$$PresentersBinder` :
    PresenterBinder<VehicleRentFinishActivity>() {
    override fun getPresenterFields(): List<PresenterField<in VehicleRentFinishActivity>> {
        val list = ArrayList<PresenterField<in VehicleRentFinishActivity>>(1)
        list.add(MPresenterBinder())
        return list
    }

    inner class MPresenterBinder : PresenterField<VehicleRentFinishActivity>(
        "mPresenter",
        null,
        VehicleRentFinishPresenter::class.java
    ) {
        override fun bind(
            target: VehicleRentFinishActivity,
            presenter: MvpPresenter<*>
        ) {
            (target as VehicleRentFinishActivity).mPresenter =
                presenter as VehicleRentFinishPresenter
        }

        override fun providePresenter(
            delegateTo: VehicleRentFinishActivity
        ): MvpPresenter<*> {
            return delegateTo.providePresenter()
        }
    }
}
