/*
 * Lets Moxy create and attach CardBindingActivity's presenter. The single PresenterField, keyed
 * "presenter", gets the instance from the activity's providePresenter, and bind casts it to
 * CardBindingPresenter and stores it in the activity.
 */
package ru.altavan.app.ui.main.wallet.card_binding

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy finds this binder by its class name
class `CardBindingActivity$$PresentersBinder` : moxy.PresenterBinder<CardBindingActivity>() {

    /**
     * A new one-element list is built on every call.
     */
    override fun getPresenterFields(): MutableList<PresenterField<in CardBindingActivity>> {
        val presenters = ArrayList<PresenterField<in CardBindingActivity>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder : PresenterField<CardBindingActivity>(
        "presenter", null, CardBindingPresenter::class.java)
    {
        override fun bind(target: CardBindingActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as CardBindingPresenter
        }

        override fun providePresenter(delegateTag: CardBindingActivity): MvpPresenter<*>? {
            return delegateTag.providePresenter()
        }
    }
}
