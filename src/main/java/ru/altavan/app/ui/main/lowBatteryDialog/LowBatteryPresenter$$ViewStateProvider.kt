/*
 * Gives Moxy the LowBatteryView state object that records and replays view commands.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `LowBatteryPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `LowBatteryView$$State`()
}
