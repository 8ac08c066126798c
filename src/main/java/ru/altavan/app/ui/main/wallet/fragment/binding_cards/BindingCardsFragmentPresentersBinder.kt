/*
 * Tells Moxy how to fill the presenter field of BindingCardsFragment. The single PresenterField
 * registered here names that field and obtains new instances through the fragment's
 * providePresenter. Its bind method then assigns the instance back to the fragment.
 */
package ru.altavan.app.ui.main.wallet.fragment.binding_cards

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `BindingCardsFragment$$PresentersBinder` : moxy.PresenterBinder<BindingCardsFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<in BindingCardsFragment>> {

        val presenterFields: MutableList<PresenterField<in BindingCardsFragment>> = ArrayList(1)
        presenterFields.add(PresenterBinder())
        return presenterFields

    }

    inner class PresenterBinder : PresenterField<BindingCardsFragment>(
        "presenter",
        null,
        BindingCardsPresenter::class.java
    ) {


        override fun bind(view: BindingCardsFragment, presenter: MvpPresenter<*>?) {
            // The cast throws if Moxy passes null or a presenter of another class.
            view.presenter = presenter as BindingCardsPresenter

        }

        override fun providePresenter(view: BindingCardsFragment): MvpPresenter<*> =
            view.providePresenter()
    }

}
