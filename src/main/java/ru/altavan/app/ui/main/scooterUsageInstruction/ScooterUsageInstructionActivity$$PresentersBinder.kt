/*
 * Lets Moxy create and attach ScooterUsageInstructionActivity's presenter. The single
 * PresenterField, keyed "presenter", asks the activity's providePresenter for the instance, and
 * bind stores it in the activity's presenter property.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `ScooterUsageInstructionActivity$$PresentersBinder` : moxy.PresenterBinder<ScooterUsageInstructionActivity>() {
    inner class PresenterBinder : PresenterField<ScooterUsageInstructionActivity>("presenter", null, ScooterUsageInstructionPresenter::class.java) {
        override fun bind(target: ScooterUsageInstructionActivity, presenter: MvpPresenter<*>?) {
            // A null presenter, or one of another type, makes this cast throw.
            target.presenter = presenter as ScooterUsageInstructionPresenter
        }

        override fun providePresenter(delegateTarget: ScooterUsageInstructionActivity): MvpPresenter<*> {
            return delegateTarget.providePresenter()
        }
    }

    override fun getPresenterFields(): List<PresenterField<in ScooterUsageInstructionActivity>> {
        return listOf(PresenterBinder())
    }
}
