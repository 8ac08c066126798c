/*
 * Contract of the news screen: BaseView's calls plus showNews, whose commands default to
 * AddToEndSingleStrategy.
 */
package ru.altavan.app.ui.main.news

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.News
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface NewsView : BaseView {
    fun showNews(data: List<News>)
}
