/*
 * Connects OrderSummaryActivity to Moxy. The single PresenterField gets its presenter from the
 * activity's providePresenter and writes it into the activity's presenter property after casting
 * it to OrderSummaryPresenter.
 */
package ru.altavan.app.ui.main.orderSummary

import moxy.MvpPresenter
import moxy.presenter.PresenterField

/**
 * Moxy binder with one field named "presenter" and no tag; the activity's @ProvidePresenter makes it.
 */
class `OrderSummaryActivity$$PresentersBinder` : moxy.PresenterBinder<OrderSummaryActivity>() {
    override fun getPresenterFields(): List<PresenterField<in OrderSummaryActivity>> {
        val presenters = mutableListOf<PresenterField<in OrderSummaryActivity>>()
        presenters.add(PresenterBinder())
        return presenters
    }

    inner class PresenterBinder :
            PresenterField<OrderSummaryActivity>("presenter", null, OrderSummaryPresenter::class.java) {
        override fun bind(delegate: OrderSummaryActivity, presenter: MvpPresenter<*>) {
            delegate.presenter = presenter as OrderSummaryPresenter
        }

        override fun providePresenter(delegate: OrderSummaryActivity?): MvpPresenter<*> {
            // The !! turns a null activity into a NullPointerException instead of a null
            // presenter.
            return delegate!!.providePresenter()
        }
    }
}
