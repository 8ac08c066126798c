/*
 * Gives Moxy a new ReportProblemView$$State each time it asks for this presenter's view state.
 */
package ru.altavan.app.ui.main.reportProblem

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ReportProblemPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView?> {
        return `ReportProblemView$$State`()
    }
}
