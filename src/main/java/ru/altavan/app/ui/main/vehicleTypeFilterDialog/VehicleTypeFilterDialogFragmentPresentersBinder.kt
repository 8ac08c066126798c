/*
 * Moxy presenter binder for the filter dialog: it reports one presenter field, creates a fresh
 * VehicleTypeFilterPresenter on request and stores it in the fragment's lateinit presenter
 * property.
 */
package ru.altavan.app.ui.main.vehicleTypeFilterDialog

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `VehicleTypeFilterDialogFragment$$PresentersBinder` : moxy.PresenterBinder<VehicleTypeFilterDialogFragment>() {

    inner class PresenterBinder :
            PresenterField<VehicleTypeFilterDialogFragment>(
                    "presenter",
                    null,
                    VehicleTypeFilterPresenter::class.java
            ) {

        override fun bind(target: VehicleTypeFilterDialogFragment, presenter: MvpPresenter<*>) {
            // The cast holds because providePresenter only ever creates
            // VehicleTypeFilterPresenter, and this assignment must happen before the fragment uses
            // presenter.
            target.presenter = presenter as VehicleTypeFilterPresenter
        }

        override fun providePresenter(delegateTag: VehicleTypeFilterDialogFragment): MvpPresenter<*> =
                VehicleTypeFilterPresenter()
    }

    override fun getPresenterFields(): List<PresenterField<in VehicleTypeFilterDialogFragment>> =
            mutableListOf(PresenterBinder())
}
