/*
 * Declares the order history screen's own calls; the annotation queues each for replay with
 * AddToEndSingleStrategy.
 */
package ru.altavan.app.ui.main.orderHistory

import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.Order
import ru.altavan.app.ui.base.BaseView

@StateStrategyType(AddToEndSingleStrategy::class)
interface OrderHistoryView : BaseView {
    fun addData(orders: MutableList<Order>)
    fun showOrderSummary()
    fun showNoHistory()
    fun showNoConnectionError()
}
