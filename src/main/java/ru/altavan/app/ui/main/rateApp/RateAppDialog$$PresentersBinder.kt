/*
 * Lets Moxy fill RateAppDialog's presenter property: getPresenterFields returns one PresenterField
 * named "presenter", whose providePresenter builds a new RateAppPresenter and whose bind casts the
 * presenter it is given and stores it in the dialog's lateinit field.
 */
package ru.altavan.app.ui.main.rateApp

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `RateAppDialog$$PresentersBinder` : moxy.PresenterBinder<RateAppDialog>() {
    override fun getPresenterFields(): List<PresenterField<in RateAppDialog>> {
        val presenters = mutableListOf<PresenterField<in RateAppDialog>>()
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder :
            PresenterField<RateAppDialog>("presenter", null, RateAppPresenter::class.java) {
        override fun bind(delegate: RateAppDialog, presenter: MvpPresenter<*>) {
            delegate.presenter = presenter as RateAppPresenter
        }

        override fun providePresenter(delegate: RateAppDialog?): MvpPresenter<*> {
            return RateAppPresenter()
        }
    }
}
