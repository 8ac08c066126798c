/*
 * Gives Moxy a new DocumentsCaptureView$$State for the presenter's viewState, which records
 * commands and forwards them to attached views.
 */
package ru.altavan.app.ui.main.documentsCapture

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `DocumentsCapturePresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `DocumentsCaptureView$$State`()
    }
}
