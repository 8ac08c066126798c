/*
 * Lets Moxy inject EnterSmsCodeActivity's presenter field: getPresenterFields reports one field,
 * whose binder assigns the presenter to it and creates new ones through the activity's
 * providePresenter method.
 */
package ru.altavan.app.ui.login.sms_code

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `EnterSmsCodeActivity$$PresentersBinder` : moxy.PresenterBinder<EnterSmsCodeActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<in EnterSmsCodeActivity>> {
        val result = ArrayList<PresenterField<in EnterSmsCodeActivity>>(1);

        result += PresenterBinder();

        return result;
    }

    inner class PresenterBinder : PresenterField<EnterSmsCodeActivity>("presenter", null, EnterSmsCodePresenter::class.java) {
        override fun bind(target: EnterSmsCodeActivity, presenter: MvpPresenter<*>) {
            // The cast holds because the field is declared with EnterSmsCodePresenter as its type.
            target.presenter = presenter as EnterSmsCodePresenter;
        }

        override fun providePresenter(delegateView: EnterSmsCodeActivity): MvpPresenter<*> {
            return delegateView.providePresenter();
        }
    }
}
