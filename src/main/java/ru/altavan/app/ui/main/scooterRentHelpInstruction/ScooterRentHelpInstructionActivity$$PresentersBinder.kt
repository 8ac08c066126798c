/*
 * Connects the activity's presenter property to Moxy: getPresenterFields returns one field
 * descriptor. That descriptor's providePresenter asks the activity for a new presenter, and its
 * bind stores the supplied instance into the activity's presenter property.
 */
package ru.altavan.app.ui.main.scooterRentHelpInstruction

import java.util.ArrayList

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `ScooterRentHelpInstructionActivity$$PresentersBinder` : moxy.PresenterBinder<ScooterRentHelpInstructionActivity>() {
    override fun getPresenterFields(): List<PresenterField<in ScooterRentHelpInstructionActivity>> {
        val list = ArrayList<PresenterField<in ScooterRentHelpInstructionActivity>>(1)
        list.add(PresenterBinder())
        return list
    }

    inner class PresenterBinder : PresenterField<ScooterRentHelpInstructionActivity>(
        "presenter",
        null,
        ScooterRentHelpInstructionPresenter::class.java
    ) {

        override fun bind(view: ScooterRentHelpInstructionActivity, presenter: MvpPresenter<*>) {
            view.presenter = presenter as ScooterRentHelpInstructionPresenter
        }

        override fun providePresenter(view: ScooterRentHelpInstructionActivity): MvpPresenter<*> {
            return view.providePresenter()
        }
    }
}
