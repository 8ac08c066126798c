/*
 * Runs two independent requests through LocationRepositoryProvider. A lookup by name passes its
 * matches to showResult, and a route from the constructor's coordinates to a chosen match passes
 * its points to drawDirection; errors in either go to handleError.
 */
package ru.altavan.app.ui.main.search

import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.LocationByNameResult
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

/**
 * Finds places by name and the walking route to the one chosen, from the point the screen was
 * opened with.
 */
@InjectViewState
class SearchPresenter(
    private val latitude: Double,
    private val longitude: Double,
    analyticService: AnalyticService
) : BasePresenter<SearchView>(analyticService) {

    /**
     * Only shows the matches; no route is drawn here.
     */
    fun drawDirectionByPlaceName(placeName: String) {
        LocationRepositoryProvider.instance.getFromLocationName(placeName).addSchedulers()
            .subscribe({ viewState.showResult(it) }, { handleError(it) })
            .track()
    }

    /**
     * The start point is the constructor's coordinates for every call.
     */
    fun getPlaceName(item: LocationByNameResult) {
        LocationRepositoryProvider.instance
            .getDirections(latitude, longitude, item.coordinates.latitude, item.coordinates.longitude)
            .addSchedulers()
            .subscribe({ viewState.drawDirection(it.points) }, { handleError(it) })
            .track()
    }
}
