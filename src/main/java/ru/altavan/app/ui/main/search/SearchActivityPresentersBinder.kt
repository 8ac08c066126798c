/*
 * Tells Moxy how to fill SearchActivity's presenter field. The single PresenterBinder listed here
 * gets a new presenter from the activity's providePresenter and assigns it to the activity in
 * bind.
 */
package ru.altavan.app.ui.main.search

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `SearchActivity$$PresentersBinder` : moxy.PresenterBinder<SearchActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<in SearchActivity>> {
        return arrayListOf<PresenterField<in SearchActivity>>(
                PresenterBinder()
        )
    }

    // Binds the "presenter" field of SearchActivity and creates it via providePresenter()
    inner class PresenterBinder : PresenterField<SearchActivity>(
            "presenter",
            null,
            SearchPresenter::class.java) {
        override fun bind(view: SearchActivity, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException if Moxy hands over anything but a
            // SearchPresenter.
            view.presenter = presenter as SearchPresenter
        }

        override fun providePresenter(view: SearchActivity): MvpPresenter<*> {
            return view.providePresenter()
        }
    }
}
