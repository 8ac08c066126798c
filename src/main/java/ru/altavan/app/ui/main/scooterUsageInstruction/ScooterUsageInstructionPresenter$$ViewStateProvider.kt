/*
 * Gives Moxy a new ScooterUsageInstructionView$$State each time it asks for this presenter's view
 * state.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ScooterUsageInstructionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView?> {
        return `ScooterUsageInstructionView$$State`()
    }
}
