/*
 * Tells Moxy how to create and attach the one presenter of TransactionsFragment, kept in the field
 * "presenter" with no tag. Creation is handed to the fragment's own providePresenter, and bind
 * stores the instance back into that field.
 */
package ru.altavan.app.ui.main.wallet.fragment.transactions

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `TransactionsFragment$$PresentersBinder` : moxy.PresenterBinder<TransactionsFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<in TransactionsFragment>> {
        val presenterFields = ArrayList<PresenterField<in TransactionsFragment>>(1)

        presenterFields.add(PresenterBinder())

        return presenterFields
    }

    inner class PresenterBinder : PresenterField<TransactionsFragment>("presenter", null, TransactionsPresenter::class.java) {

        public override fun bind(target: TransactionsFragment, presenter: MvpPresenter<*>) {
            // The cast holds because the field was registered with TransactionsPresenter as its
            // class.
            target.presenter = presenter as TransactionsPresenter
        }

        public override fun providePresenter(delegateTarget: TransactionsFragment): MvpPresenter<*> {
            return delegateTarget.providePresenter()
        }
    }
}
