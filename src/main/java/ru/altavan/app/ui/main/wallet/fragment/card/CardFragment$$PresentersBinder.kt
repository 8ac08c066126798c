/*
 * Tells the Moxy delegate how to create and attach CardFragment's only presenter. Its single field
 * asks the fragment for a new CardPresenter and then stores the result in the fragment's presenter
 * property.
 */
package ru.altavan.app.ui.main.wallet.fragment.card

import moxy.MvpPresenter
import moxy.presenter.PresenterField

/**
 * Generated class that binds presenter to moxy delegate
 */
class `CardFragment$$PresentersBinder` : moxy.PresenterBinder<CardFragment>() {
    inner class PresenterBinder : PresenterField<CardFragment>("presenter", null, CardPresenter::class.java) {
        override fun bind(fragment: CardFragment, presenter: MvpPresenter<*>) {
            // The cast expects the delegate to hand back the CardPresenter this field produced.
            fragment.presenter = presenter as CardPresenter
        }

        override fun providePresenter(fragment: CardFragment): MvpPresenter<*> {
            return fragment.providePresenter()
        }
    }

    override fun getPresenterFields(): MutableList<PresenterField<in CardFragment>> {
        val presenters = mutableListOf<PresenterField<in CardFragment>>()
        presenters.add(PresenterBinder())
        return presenters
    }
}
