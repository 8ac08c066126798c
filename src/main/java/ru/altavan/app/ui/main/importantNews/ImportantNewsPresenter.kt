/*
 * Forwards the news item given to onAttach straight to the view state, which delivers it to the
 * dialog.
 */
package ru.altavan.app.ui.main.importantNews

import moxy.InjectViewState

import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.ui.base.BaseDialogPresenter

@InjectViewState
class ImportantNewsPresenter : BaseDialogPresenter<ImportantNewsView>() {

    fun onAttach(news: ImportantNews) {
        viewState.showNews(news)
    }

}
