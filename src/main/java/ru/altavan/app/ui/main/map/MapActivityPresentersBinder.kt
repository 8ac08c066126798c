package ru.altavan.app.ui.main.map

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy finds this binder by its class name
class `MapActivity$$PresentersBinder` : moxy.PresenterBinder<MapActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<in MapActivity>> {
        val presenters = ArrayList<PresenterField<in MapActivity>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder : PresenterField<MapActivity>(
        "presenter", null, MapPresenter::class.java)
    {
        override fun bind(target: MapActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as MapPresenter
        }

        // Uses the @ProvidePresenter factory, so the presenter gets the analytics and config.
        override fun providePresenter(delegateTag: MapActivity): MvpPresenter<*>? {
            return delegateTag.providePresenter()
        }
    }
}
