/*
 * BiFunction that combines an address string and a DirectionsResult into one Pair, with the
 * address first.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.BiFunction
import ru.altavan.app.data.api.model.DirectionsResult

class MapPresenterLoadDirectionsZipper

: BiFunction<String, DirectionsResult, Pair<String, DirectionsResult>> {

    override fun apply(address: String, directions: DirectionsResult) = address to directions

}
