/*
 * Connects CountrySelectionActivity to Moxy. It lists the activity's one presenter field, gets the
 * presenter from the activity's providePresenter and assigns it to the activity's presenter
 * property.
 */
package ru.altavan.app.ui.login.country

import moxy.MvpPresenter
import moxy.presenter.PresenterField

@Suppress("DEPRECATION")
class `CountrySelectionActivity$$PresentersBinder` : moxy.PresenterBinder<CountrySelectionActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<in CountrySelectionActivity>> {
        val presentersList = ArrayList<PresenterField<in CountrySelectionActivity>>(1)

        presentersList.add(PresenterBinder())

        return presentersList
    }

    inner class PresenterBinder : PresenterField<CountrySelectionActivity>("presenter",  null, CountrySelectionPresenter::class.java) {
        override fun bind(target: CountrySelectionActivity, presenter: MvpPresenter<*>) {
            // The cast relies on Moxy passing the presenter built for this field, which is
            // declared as CountrySelectionPresenter.
            target.presenter = presenter as CountrySelectionPresenter
        }

        override fun providePresenter(delegated: CountrySelectionActivity): MvpPresenter<*> {
            return delegated.providePresenter()
        }

    }
}
