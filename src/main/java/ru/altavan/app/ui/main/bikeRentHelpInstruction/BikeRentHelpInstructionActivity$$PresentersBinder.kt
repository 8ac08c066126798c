/*
 * Tells Moxy how to fill the activity's presenter field: the single listed binder gets a presenter
 * from the activity, casts it to BikeRentHelpInstructionPresenter and stores it in the presenter
 * property.
 */
package ru.altavan.app.ui.main.bikeRentHelpInstruction

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `BikeRentHelpInstructionActivity$$PresentersBinder` :
        moxy.PresenterBinder<BikeRentHelpInstructionActivity>() {

    override fun getPresenterFields() =
            arrayListOf<PresenterField<in BikeRentHelpInstructionActivity>>(PresenterBinder())

    inner class PresenterBinder : PresenterField<BikeRentHelpInstructionActivity>("presenter",
            null, BikeRentHelpInstructionPresenter::class.java
    ) {

        override fun bind(activity: BikeRentHelpInstructionActivity, presenter: MvpPresenter<*>?) {
            activity.presenter = presenter as BikeRentHelpInstructionPresenter
        }

        // Creation is handed to the activity's @ProvidePresenter method, so the analytic service
        // chosen there reaches the presenter.
        override fun providePresenter(activity: BikeRentHelpInstructionActivity): MvpPresenter<*> =
                activity.providePresenter()

    }

}
