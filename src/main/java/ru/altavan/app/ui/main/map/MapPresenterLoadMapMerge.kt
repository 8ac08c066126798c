/*
 * Merges a pair of vehicle lists into the ArrayList given at construction and returns that same
 * list.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function
import ru.altavan.app.data.api.model.Vehicle

class MapPresenterLoadMapMerge

(
    private val vehicle: ArrayList<Vehicle>
) : Function<Pair<List<Vehicle>, List<Vehicle>>, ArrayList<Vehicle>> {

    override fun apply(
        it: Pair<List<Vehicle>, List<Vehicle>>
    ): ArrayList<Vehicle> {
        // Adds the second list before the first, so ([a], [b]) appends b and then a, and earlier
        // contents stay.
        vehicle.addAll(it.second)
        vehicle.addAll(it.first)
        return vehicle
    }

}
