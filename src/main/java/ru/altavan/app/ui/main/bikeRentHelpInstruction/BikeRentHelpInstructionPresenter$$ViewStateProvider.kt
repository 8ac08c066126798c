/*
 * Gives Moxy the BikeRentHelpInstructionView$$State object, through which the presenter's
 * viewState passes its calls to the view.
 */
package ru.altavan.app.ui.main.bikeRentHelpInstruction

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `BikeRentHelpInstructionPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `BikeRentHelpInstructionView$$State`()
    }

}
