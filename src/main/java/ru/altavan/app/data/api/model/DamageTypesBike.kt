/*
 * Lists the bike damage categories, each carrying the string resource id of its label.
 */
package ru.altavan.app.data.api.model

import androidx.annotation.StringRes
import ru.altavan.app.R

/**
 * title is an Android string resource id, not text, so it must be resolved through resources
 * before it is shown.
 */
enum class DamageTypesBike(@StringRes val title: Int) {
    Saddle(R.string.damage_bike_saddle),
    Lock(R.string.damage_bike_lock),
    BikeNumber(R.string.damage_bike_number),
    Tire(R.string.damage_bike_tire),
    Pedals(R.string.damage_bike_pedals),
    Chain(R.string.damage_bike_chain),
    Brake(R.string.damage_bike_brake),
    Other(R.string.damage_bike_other),
}
