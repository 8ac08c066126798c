/*
 * Gives Moxy a fresh InsuranceView state object each time it sets up an InsuranceCasePresenter.
 */
package ru.altavan.app.ui.main.insurance

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `InsuranceCasePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `InsuranceCaseView$$State`()
}
