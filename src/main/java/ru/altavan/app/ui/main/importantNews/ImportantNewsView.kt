/*
 * Adds showNews to the base dialog view. Its one-execution strategy delivers a news command once,
 * then drops it instead of replaying it.
 */
package ru.altavan.app.ui.main.importantNews

import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.ui.base.BaseDialogView

interface ImportantNewsView : BaseDialogView {

    @StateStrategyType(OneExecutionStateStrategy::class)
    fun showNews(news: ImportantNews)

}
