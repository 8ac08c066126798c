/*
 * Lets Moxy create and attach BikeDamagesActivity's presenter. The single PresenterField, keyed
 * "presenter", gets the instance from the activity's providePresenter, and bind casts it to
 * BikeDamagesPresenter and stores it in the activity's presenter property.
 */
package ru.altavan.app.ui.main.bikeDamages

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `BikeDamagesActivity$$PresentersBinder` : moxy.PresenterBinder<BikeDamagesActivity>() {
    inner class PresenterBinder : PresenterField<BikeDamagesActivity>("presenter", null, BikeDamagesPresenter::class.java) {
        override fun bind(target: BikeDamagesActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as BikeDamagesPresenter
        }

        override fun providePresenter(delegateTarget: BikeDamagesActivity): MvpPresenter<*> {
            return delegateTarget.providePresenter()
        }
    }

    override fun getPresenterFields(): List<PresenterField<in BikeDamagesActivity>> {
        return listOf(PresenterBinder())
    }
}
