/*
 * Hands Moxy the one presenter field of ProfileInfoActivity: getPresenterFields returns a
 * one-element list, and its PresenterBinder builds the presenter through the activity's
 * providePresenter and then writes it into the lateinit presenter field.
 */
package ru.altavan.app.ui.main.profileInfo

import java.util.ArrayList

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy finds this binder by the "$$PresentersBinder" class name
class `ProfileInfoActivity$$PresentersBinder`: moxy.PresenterBinder<ProfileInfoActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<in ProfileInfoActivity>> {
        val arrayList = ArrayList<PresenterField<in ProfileInfoActivity>>(1)
        val preasenterField = PresenterBinder()
        arrayList.add(preasenterField)
        return arrayList
    }
    /**
     * The field is tagged "presenter" with a null presenter id; the cast in bind relies on Moxy
     * passing back the presenter this field produced.
     */
    inner class PresenterBinder: PresenterField<ProfileInfoActivity>("presenter", null, ProfileInfoPresenter::class.java) {
        override fun bind(activity: ProfileInfoActivity, presenter: MvpPresenter<*>) {
            activity.presenter = presenter as ProfileInfoPresenter
        }

        override fun providePresenter(activity: ProfileInfoActivity): MvpPresenter<*> {
            return activity.providePresenter()
        }
    }
}
