/*
 * Tells Moxy how to create and attach D3sActivity's single presenter: getPresenterFields lists one
 * field, whose providePresenter asks the activity for a new D3sPresenter and whose bind stores
 * that instance in the activity's presenter property.
 */
package ru.altavan.app.ui.main.wallet.d3s

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `D3sActivity$$PresentersBinder` : moxy.PresenterBinder<D3sActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<in D3sActivity>> {
        // The capacity matches the single field added below.
        val list = ArrayList<PresenterField<in D3sActivity>>(1)
        list.add(PresenterBinder())

        return list
    }

    inner class PresenterBinder : PresenterField<D3sActivity>(
        "presenter",
        null,
        D3sPresenter::class.java
    ) {

        override fun bind(activity: D3sActivity, presenter: MvpPresenter<*>?) {
            activity.presenter = presenter as D3sPresenter
        }

        override fun providePresenter(activity: D3sActivity): MvpPresenter<*> {
            return activity.providePresenter()
        }
    }
}
