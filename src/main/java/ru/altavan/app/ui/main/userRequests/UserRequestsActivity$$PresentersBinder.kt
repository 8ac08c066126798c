/*
 * Tells Moxy how to create and inject the single presenter of UserRequestsActivity.
 * providePresenter delegates to the activity's own factory method, and bind writes the resulting
 * instance back into the activity's presenter property.
 */
package ru.altavan.app.ui.main.userRequests

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Binds the Moxy-managed presenter field of UserRequestsActivity
class `UserRequestsActivity$$PresentersBinder` : moxy.PresenterBinder<UserRequestsActivity>() {

    override fun getPresenterFields(): List<PresenterField<in UserRequestsActivity>> {
        val presenterFields = ArrayList<PresenterField<in UserRequestsActivity>>(1)
        presenterFields.add(PresenterBinder())
        return presenterFields
    }

    inner class PresenterBinder : PresenterField<UserRequestsActivity>("presenter", null, UserRequestsPresenter::class.java) {

        override fun bind(activity: UserRequestsActivity, presenter: MvpPresenter<*>) {
            // The cast assumes Moxy passes back the instance produced by providePresenter for this
            // field.
            activity.presenter = presenter as UserRequestsPresenter
        }

        override fun providePresenter(activity: UserRequestsActivity): MvpPresenter<*> {
            return activity.providePresenter()
        }
    }

}
