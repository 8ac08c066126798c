/*
 * Connects OpenByQrCodeProblemActivity to Moxy through one field keyed "mPresenter". Its presenter
 * is an EnterVehicleNumberPresenter from the enter_vehicle_number package, built by the activity's
 * providePresenter and stored in the activity's mPresenter property.
 */
package ru.altavan.app.ui.main.reportProblem

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

import ru.altavan.app.ui.main.enter_vehicle_number.EnterVehicleNumberPresenter

/**
 * Moxy binder for OpenByQrCodeProblemActivity's single presenter field.
 */
class `OpenByQrCodeProblemActivity$$PresentersBinder` : PresenterBinder<OpenByQrCodeProblemActivity>() {
    override fun getPresenterFields(): List<PresenterField<in OpenByQrCodeProblemActivity>> {
        // The list is sized for its single element.
        val list = ArrayList<PresenterField<in OpenByQrCodeProblemActivity>>(1)
        list.add(MPresenterBinder())
        return list
    }

    inner class MPresenterBinder : PresenterField<OpenByQrCodeProblemActivity>(
        "mPresenter",
        null,
        EnterVehicleNumberPresenter::class.java
    ) {

        /**
         * The cast throws ClassCastException if the activity ever returns another presenter type.
         */
        override fun bind(activity: OpenByQrCodeProblemActivity, presenter: MvpPresenter<*>) {
            // The presenter comes from providePresenter below, so it is an
            // EnterVehicleNumberPresenter.
            activity.mPresenter = presenter as EnterVehicleNumberPresenter
        }

        override fun providePresenter(activity: OpenByQrCodeProblemActivity): MvpPresenter<*> {
            return activity.providePresenter()
        }
    }
}
