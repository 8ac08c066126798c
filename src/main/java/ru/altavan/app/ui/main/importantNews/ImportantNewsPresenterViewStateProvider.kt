/*
 * Supplies Moxy with the ImportantNewsView$$State instance that buffers commands for this
 * presenter's view.
 */
package ru.altavan.app.ui.main.importantNews

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ImportantNewsPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `ImportantNewsView$$State`()

}
