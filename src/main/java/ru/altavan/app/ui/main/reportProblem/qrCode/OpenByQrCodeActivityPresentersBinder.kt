/*
 * Lets Moxy create and inject the presenter of OpenByQrCodeActivity. It lists one presenter field,
 * builds the presenter through the activity's providePresenter and assigns it to mPresenter.
 */
package ru.altavan.app.ui.main.reportProblem.qrCode

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberPresenter

class `OpenByQrCodeActivity$$PresentersBinder` : PresenterBinder<OpenByQrCodeActivity>() {
    override fun getPresenterFields(): List<PresenterField<in OpenByQrCodeActivity>> {
        val list = ArrayList<PresenterField<in OpenByQrCodeActivity>>(1)
        list.add(MPresenterBinder())
        return list
    }

    /**
     * Describes the mPresenter field with a null tag and EnterVehicleNumberPresenter as its class.
     */
    inner class MPresenterBinder : PresenterField<OpenByQrCodeActivity>(
        "mPresenter",
        null,
        EnterVehicleNumberPresenter::class.java
    ) {

        override fun bind(activity: OpenByQrCodeActivity, presenter: MvpPresenter<*>) {
            // The cast holds because providePresenter returns that type.
            activity.mPresenter = presenter as EnterVehicleNumberPresenter
        }

        override fun providePresenter(activity: OpenByQrCodeActivity): MvpPresenter<*> {
            return activity.providePresenter()
        }
    }
}
