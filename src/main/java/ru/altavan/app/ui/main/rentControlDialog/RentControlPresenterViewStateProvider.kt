/*
 * Supplies Moxy with a new RentControlView$$State whenever the presenter's view state is
 * requested.
 */
package ru.altavan.app.ui.main.rentControlDialog

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `RentControlPresenter$$ViewStateProvider` : ViewStateProvider() {
	override fun getViewState(): MvpViewState<out MvpView> {
    return `RentControlView$$State`()
  }
}
