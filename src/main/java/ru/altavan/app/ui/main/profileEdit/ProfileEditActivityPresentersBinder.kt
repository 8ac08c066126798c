/*
 * Binds the activity's presenter field for Moxy. getPresenterFields returns one PresenterField
 * named "presenter", which asks the activity's providePresenter to create the instance and assigns
 * it into the lateinit field.
 */
package ru.altavan.app.ui.main.profileEdit

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `ProfileEditActivity$$PresentersBinder` : moxy.PresenterBinder<ProfileEditActivity>() {
    inner class PresenterBinder : PresenterField<ProfileEditActivity>("presenter", null, ProfileEditPresenter::class.java) {

        override fun bind(target: ProfileEditActivity, presenter: MvpPresenter<*>) {
            // The cast succeeds only for a ProfileEditPresenter, the class registered for this
            // field.
            target.presenter = presenter as ProfileEditPresenter
        }

        override fun providePresenter(delegateTarget: ProfileEditActivity): MvpPresenter<*> {
            return delegateTarget.providePresenter()
        }
    }

    override fun getPresenterFields(): List<PresenterField<in ProfileEditActivity>> {
        val presenters = ArrayList<PresenterField<in ProfileEditActivity>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }

}
