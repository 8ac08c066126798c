/*
 * Lets Moxy create and attach ReportProblemActivity's presenter. The single PresenterField, keyed
 * "presenter", gets the instance from the activity's providePresenter, and bind casts it to
 * ReportProblemPresenter and stores it in the activity's presenter property.
 */
package ru.altavan.app.ui.main.reportProblem

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `ReportProblemActivity$$PresentersBinder` : moxy.PresenterBinder<ReportProblemActivity>() {
    inner class PresenterBinder : PresenterField<ReportProblemActivity>("presenter", null, ReportProblemPresenter::class.java) {
        override fun bind(target: ReportProblemActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as ReportProblemPresenter
        }

        override fun providePresenter(delegateTarget: ReportProblemActivity): MvpPresenter<*> {
            return delegateTarget.providePresenter()
        }
    }

    override fun getPresenterFields(): List<PresenterField<in ReportProblemActivity>> {
        return listOf(PresenterBinder())
    }
}
