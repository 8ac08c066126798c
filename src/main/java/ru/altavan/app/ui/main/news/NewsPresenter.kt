/*
 * Loads the news once, when the first view attaches. The list comes from NewsRepositoryProvider.
 * Loading is shown from subscription until the stream finishes or is disposed. Errors go to
 * handleError from BasePresenter.
 */
package ru.altavan.app.ui.main.news

import io.reactivex.functions.Consumer

import java.util.Date

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.NewsRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class NewsPresenter(analyticService: AnalyticService) : BasePresenter<NewsView>(analyticService) {

    override fun onFirstViewAttach() {
        NewsRepositoryProvider.instance.getNews(null, null)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe(
                        Consumer {
                            viewState.showNews(it)
                            // The current time is saved as the last read date only after the list
                            // reaches the view, so a failed load keeps the previous date.
                            StorageRepositoryImpl.putLastNewsReadDate(Date())
                        },
                        Consumer(this::handleError)
                )
    }
}
