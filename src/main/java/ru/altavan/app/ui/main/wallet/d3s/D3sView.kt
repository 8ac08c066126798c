/*
 * Declares the two results that the card authorization screen reports, on top of the loading and
 * error methods inherited from BaseView; the annotations request SkipStrategy for both.
 */
package ru.altavan.app.ui.main.wallet.d3s

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.ui.base.BaseView

interface D3sView : BaseView {

    @StateStrategyType(SkipStrategy::class)
    fun cardBindingComplete()

    @StateStrategyType(SkipStrategy::class)
    fun cardBindingError(message: String)
}
