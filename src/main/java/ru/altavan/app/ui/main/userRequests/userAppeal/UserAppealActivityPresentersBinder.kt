/*
 * Connects Moxy to UserAppealActivity's presenter. getPresenterFields returns one descriptor for
 * the "presenter" field. Its providePresenter calls the activity's @ProvidePresenter method, and
 * its bind casts the presenter and assigns it to the activity's field.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `UserAppealActivity$$PresentersBinder` : moxy.PresenterBinder<UserAppealActivity>() {

	override fun getPresenterFields(): MutableList<PresenterField<in UserAppealActivity>> {
		val presenters = ArrayList<PresenterField<in UserAppealActivity>>(1)
		presenters.add(PresenterBinder())
		return presenters
	}

	inner class PresenterBinder : PresenterField<UserAppealActivity>("presenter",
			null, UserAppealPresenter::class.java) {

		override fun bind(target: UserAppealActivity, presenter: MvpPresenter<*>) {
			target.presenter = presenter as UserAppealPresenter
		}

		override fun providePresenter(target: UserAppealActivity): MvpPresenter<*> {
			return target.providePresenter()
		}
	}
}
