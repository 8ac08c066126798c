/*
 * Moxy presenter binder for the dialog: it reports one presenter field and tells Moxy how to
 * create the presenter and store it in the dialog. Moxy calls providePresenter to get an instance
 * and bind to assign it to the target.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `BicycleFinishRentHintDialog$$PresentersBinder` : moxy.PresenterBinder<BicycleFinishRentHintDialog>() {

    override fun getPresenterFields(): List<PresenterField<in BicycleFinishRentHintDialog>> {
        val presentersList = ArrayList<PresenterField<in BicycleFinishRentHintDialog>>(1)

        presentersList.add(PresenterBinder())

        return presentersList
    }

    /**
     * The field is named "presenter" with a null tag. providePresenter makes a new presenter with
     * no arguments, and bind casts it and writes it to target.presenter.
     */
    inner class PresenterBinder : PresenterField<BicycleFinishRentHintDialog>("presenter", null, BicycleFinishRentHintPresenter::class.java) {

        override fun bind(target: BicycleFinishRentHintDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as BicycleFinishRentHintPresenter
        }

        override fun providePresenter(target: BicycleFinishRentHintDialog): MvpPresenter<*> {
            return BicycleFinishRentHintPresenter()
        }
    }
}
