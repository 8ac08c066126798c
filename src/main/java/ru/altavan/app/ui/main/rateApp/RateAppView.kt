/*
 * View contract for the rate-app dialog: a two-value screen state that is kept and replayed, and a
 * market redirect that runs only once.
 */
package ru.altavan.app.ui.main.rateApp

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.ui.base.BaseDialogView

interface RateAppView : BaseDialogView {
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun setState(state: State)

    /**
     * One-shot, so a recreated view does not redirect again.
     */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun redirectToMarket()

    enum class State {
        RaitingSelection,
        NegativeReview,
    }
}
