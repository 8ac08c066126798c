/*
 * Lets Moxy create and attach MyWalletActivity's presenter. The single PresenterField, keyed
 * "presenter", gets the instance from the activity's providePresenter, and bind casts it to
 * MyWalletPresenter and stores it.
 */
package ru.altavan.app.ui.main.wallet

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy finds this binder by its class name
class `MyWalletActivity$$PresentersBinder` : moxy.PresenterBinder<MyWalletActivity>() {

    /**
     * A new one-element list is built on every call.
     */
    override fun getPresenterFields(): MutableList<PresenterField<in MyWalletActivity>> {
        val presenters = ArrayList<PresenterField<in MyWalletActivity>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder : PresenterField<MyWalletActivity>(
        "presenter", null, MyWalletPresenter::class.java)
    {
        override fun bind(target: MyWalletActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as MyWalletPresenter
        }

        override fun providePresenter(delegateTag: MyWalletActivity): MvpPresenter<*>? {
            return delegateTag.providePresenter()
        }
    }
}
