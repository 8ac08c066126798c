/*
 * BiFunction that pairs an address string with a DirectionsResult, address first, returning both
 * as one Kotlin Pair.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.BiFunction
import ru.altavan.app.data.api.model.DirectionsResult

class MapPresenterLoadVehicleSelectedInfoZipper

: BiFunction<String, DirectionsResult, Pair<String, DirectionsResult>> {

    override fun apply(address: String, directions: DirectionsResult) = address to directions

}
