/*
 * Declares the order-summary screen's presenter-to-view calls on top of BaseView: showing the
 * order, drawing its route and endpoints on a map, naming places, and the close, rate-app and PDF
 * actions. Each method is marked SkipStrategy, so the generated view state forwards a call only to
 * views attached at that moment and never replays it.
 */
package ru.altavan.app.ui.main.orderSummary

import java.io.File

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType

import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.ui.base.BaseView

interface OrderSummaryView : BaseView {

    @StateStrategyType(value = SkipStrategy::class)
    fun showSummary(order: Order?)

    @StateStrategyType(value = SkipStrategy::class)
    fun showOrderRoute(track: List<MapCoordinates>?)

    @StateStrategyType(value = SkipStrategy::class)
    fun focusArea(coordinates: List<MapCoordinates>)

    @StateStrategyType(value = SkipStrategy::class)
    fun focusPoint(coordinates: MapCoordinates)

    @StateStrategyType(value = SkipStrategy::class)
    fun drawStartLocation(coordinates: MapCoordinates)

    @StateStrategyType(value = SkipStrategy::class)
    fun drawEndLocation(coordinates: MapCoordinates)

    @StateStrategyType(value = SkipStrategy::class)
    fun showStartPlaceName(address: String)

    @StateStrategyType(value = SkipStrategy::class)
    fun showFinishPlaceName(address: String)

    @StateStrategyType(value = SkipStrategy::class)
    fun closeScreen()

    @StateStrategyType(value = SkipStrategy::class)
    fun showRateAppDialog()

    /**
     * The state class names this parameter file; the same File is passed through unchanged.
     */
    @StateStrategyType(value = SkipStrategy::class)
    fun openPdf(pdf: File)

}
