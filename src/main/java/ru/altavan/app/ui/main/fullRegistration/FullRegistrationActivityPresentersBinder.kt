/*
 * Binds FullRegistrationActivity's single presenter for Moxy: getPresenterFields lists one
 * PresenterBinder, which builds the presenter through the activity's providePresenter and stores
 * it in the activity's presenter field.
 */
package ru.altavan.app.ui.main.fullRegistration

import moxy.MvpPresenter
import moxy.presenter.PresenterField

open class `FullRegistrationActivity$$PresentersBinder` : moxy.PresenterBinder<FullRegistrationActivity>() {

    /**
     * The list is sized for its one entry, since the activity has a single presenter field.
     */
    override fun getPresenterFields(): List<PresenterField<in FullRegistrationActivity>> =
            ArrayList<PresenterField<in FullRegistrationActivity>>(1).apply { add(PresenterBinder()) }

    open inner class PresenterBinder : PresenterField<FullRegistrationActivity>(
            "presenter", null,
            FullRegistrationPresenter::class.java
    ) {

        override fun bind(view: FullRegistrationActivity, delegate: MvpPresenter<*>) {
            // The cast holds because the field is declared with FullRegistrationPresenter as its
            // class.
            view.presenter = delegate as FullRegistrationPresenter
        }

        override fun providePresenter(delegateProvider: FullRegistrationActivity): MvpPresenter<*> {
            // The activity's own factory builds the instance.
            return delegateProvider.providePresenter()
        }
    }
}
