/*
 * Connects the activity's presenter field to Moxy. Moxy gets one field descriptor from this class,
 * asks the activity to build the presenter, and then writes that presenter back into the
 * activity's lateinit field.
 */
package ru.altavan.app.ui.main.insurance

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `InsuranceCaseActivity$$PresentersBinder` : moxy.PresenterBinder<InsuranceCaseActivity>() {
    override fun getPresenterFields(): List<PresenterField<in InsuranceCaseActivity>> {
        // The capacity is 1 because the activity has exactly one injected presenter field.
        val presenters = ArrayList<PresenterField<in InsuranceCaseActivity>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder : PresenterField<InsuranceCaseActivity>("presenter", null, InsuranceCasePresenter::class.java) {
        override fun bind(target: InsuranceCaseActivity?, presenter: MvpPresenter<*>?) {
            // This fills the lateinit field and must run before any click handler uses the
            // presenter.
            target!!.presenter = presenter as InsuranceCasePresenter
        }

        override fun providePresenter(delegated: InsuranceCaseActivity?): MvpPresenter<*> {
            return delegated!!.providePresenter()
        }
    }
}
