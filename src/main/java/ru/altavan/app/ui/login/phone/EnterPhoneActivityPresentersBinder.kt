/*
 * Moxy binding for EnterPhoneActivity: its single PresenterField, tagged "presenter", creates the
 * presenter through the activity's providePresenter and writes it back into the activity's
 * presenter field.
 */
package ru.altavan.app.ui.login.phone

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `EnterPhoneActivity$$PresentersBinder` : moxy.PresenterBinder<EnterPhoneActivity>() {

    inner class PresenterBinder : PresenterField<EnterPhoneActivity>(
        "presenter",
        null,
        EnterPhonePresenter::class.java
    ) {
        override fun bind(target: EnterPhoneActivity, presenter: MvpPresenter<*>) {
            // The cast holds because this field declares EnterPhonePresenter as its presenter
            // class.
            target.presenter = presenter as EnterPhonePresenter
        }

        override fun providePresenter(delegateTag: EnterPhoneActivity): MvpPresenter<*> {
            return delegateTag.providePresenter()
        }
    }

    override fun getPresenterFields(): MutableList<PresenterField<in EnterPhoneActivity>> =
        mutableListOf(
            PresenterBinder()
        )
}
