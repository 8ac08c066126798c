/*
 * Screen contract: showResult delivers found locations and drawDirection delivers route points.
 * Under SkipStrategy, calls made while no view is attached are dropped, not replayed.
 */
package ru.altavan.app.ui.main.search

import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.data.api.model.LocationByNameResult
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.ui.base.BaseView

interface SearchView: BaseView {
    @StateStrategyType(SkipStrategy::class)
    fun showResult(result: List<LocationByNameResult>)

    @StateStrategyType(SkipStrategy::class)
    fun drawDirection(points: List<MapCoordinates>)
}
