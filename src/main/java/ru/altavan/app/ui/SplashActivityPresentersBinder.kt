/*
 * Connects SplashActivity's presenter property to Moxy. getPresenterFields reports a single field.
 * Its PresenterBinder creates the presenter through the activity's providePresenter and writes the
 * result into the activity's presenter.
 */
package ru.altavan.app.ui

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy finds this binder by its class name
class `SplashActivity$$PresentersBinder` : moxy.PresenterBinder<SplashActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<in SplashActivity>> {
        val presenters = ArrayList<PresenterField<in SplashActivity>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder : PresenterField<SplashActivity>(
        "presenter", null, SplashPresenter::class.java)
    {
        override fun bind(target: SplashActivity, presenter: MvpPresenter<*>?) {
            // The cast throws if Moxy hands over anything other than a SplashPresenter.
            target.presenter = presenter as SplashPresenter
        }

        override fun providePresenter(delegateTag: SplashActivity): MvpPresenter<*>? {
            return delegateTag.providePresenter()
        }
    }
}
