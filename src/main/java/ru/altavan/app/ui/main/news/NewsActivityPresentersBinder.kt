/*
 * Tells Moxy how to fill the single presenter field of NewsActivity. PresenterBinder names the
 * field "presenter" and gets a new instance from NewsActivity.providePresenter. It then writes
 * that instance into the field through bind.
 */
package ru.altavan.app.ui.main.news

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `NewsActivity$$PresentersBinder` : moxy.PresenterBinder<NewsActivity>() {
    inner class PresenterBinder : PresenterField<NewsActivity>("presenter", null, NewsPresenter::class.java) {
        override fun bind(target: NewsActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as NewsPresenter
        }

        override fun providePresenter(delegateTarget: NewsActivity): MvpPresenter<*> {
            return delegateTarget.providePresenter()
        }
    }

    override fun getPresenterFields(): List<PresenterField<in NewsActivity>> {
        // The capacity of 1 matches the single presenter field.
        val presenters = ArrayList<PresenterField<in NewsActivity>>(1)

        presenters.add(PresenterBinder())
        return presenters
    }
}
