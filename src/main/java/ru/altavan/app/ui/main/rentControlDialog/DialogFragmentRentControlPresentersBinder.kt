/*
 * Binds the presenter for DialogFragmentRentControl: getPresenterFields returns one field
 * descriptor named "presenter" with a null tag. Its providePresenter creates a new
 * RentControlPresenter, and bind assigns it to the target fragment.
 */
package ru.altavan.app.ui.main.rentControlDialog

import java.util.ArrayList

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy looks this binder up by its class name
class `DialogFragmentRentControl$$PresentersBinder` : moxy.PresenterBinder<DialogFragmentRentControl>() {

    override fun getPresenterFields(): MutableList<PresenterField<in DialogFragmentRentControl>> {

        val list = ArrayList<PresenterField<in DialogFragmentRentControl>>(1)
        list.add(PresenterBinder())

        return list
    }

    inner class PresenterBinder: PresenterField<DialogFragmentRentControl>(
        "presenter",
        null,
        RentControlPresenter::class.java
    ) {

        override fun bind(target: DialogFragmentRentControl, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException if any other presenter type is passed in.
            target.presenter = presenter as RentControlPresenter
        }

        override fun providePresenter(delegateView: DialogFragmentRentControl): MvpPresenter<*> {
            return RentControlPresenter()
        }
    }
}
