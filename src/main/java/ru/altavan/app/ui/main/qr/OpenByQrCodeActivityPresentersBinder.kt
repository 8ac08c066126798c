/*
 * Binds the presenter field of OpenByQrCodeActivity for Moxy. The binder reports exactly one
 * field, mPresenter, of type EnterVehicleNumberPresenter. Creation is delegated to the activity's
 * providePresenter, and the resulting instance is cast and assigned back into that field.
 */
package ru.altavan.app.ui.main.qr

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberPresenter

class `OpenByQrCodeActivity$$PresentersBinder` :
    PresenterBinder<OpenByQrCodeActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<in OpenByQrCodeActivity>> {
        val presenters = ArrayList<PresenterField<in OpenByQrCodeActivity>>(1)
        presenters.add(MPresenterBinder())
        return presenters
    }

    inner class MPresenterBinder : PresenterField<OpenByQrCodeActivity>(
        "mPresenter",
        null,
        EnterVehicleNumberPresenter::class.java
    ) {
        override fun bind(t: OpenByQrCodeActivity, presenter: MvpPresenter<*>?) {
            // The cast throws ClassCastException if a presenter of another type is passed in.
            t.mPresenter =
                presenter as EnterVehicleNumberPresenter
        }

        override fun providePresenter(t: OpenByQrCodeActivity): MvpPresenter<*> {
            return t.providePresenter()
        }
    }
}
