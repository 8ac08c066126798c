/*
 * Supplies the view-state class that Moxy places between ScooterRentHelpInstructionPresenter and
 * its views.
 */
package ru.altavan.app.ui.main.scooterRentHelpInstruction

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ScooterRentHelpInstructionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ScooterRentHelpInstructionView$$State`()
}
