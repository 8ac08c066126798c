/*
 * Tells Moxy how to fill the fragment's presenter field. It declares one PresenterField keyed by
 * the name "presenter" and typed OrderHistoryPresenter. Its bind casts the supplied presenter into
 * the fragment, and its providePresenter hands creation to the fragment's own factory method.
 */
package ru.altavan.app.ui.main.orderHistory.fragment

import moxy.MvpPresenter
import moxy.presenter.PresenterField
import ru.altavan.app.ui.main.orderHistory.OrderHistoryPresenter

@Suppress("unused")
/**
 * Binds the injected presenter field of the fragment and provides its presenter.
 */
class `OrderHistoryAllFragment$$PresentersBinder` : moxy.PresenterBinder<OrderHistoryAllFragment>() {
    override fun getPresenterFields(): MutableList<PresenterField<in OrderHistoryAllFragment>> {
        // Capacity 1 matches the single presenter field added below.
        val fields = ArrayList<PresenterField<in OrderHistoryAllFragment>>(1)

        fields.add(
            PresenterBinder()
        )
        return fields
    }

    inner class PresenterBinder :
        PresenterField<OrderHistoryAllFragment>("presenter", null, OrderHistoryPresenter::class.java) {

        override fun bind(fragment: OrderHistoryAllFragment, presenter: MvpPresenter<*>?) {
            fragment.presenter = presenter as OrderHistoryPresenter
        }

        override fun providePresenter(fragment: OrderHistoryAllFragment): MvpPresenter<*> {
            return fragment.providePresenter()
        }
    }

}
