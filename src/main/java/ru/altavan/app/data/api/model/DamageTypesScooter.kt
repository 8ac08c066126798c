/*
 * Lists the scooter damage categories, each carrying the string resource id of its label. It
 * matches the bike list in form but shares no type with it.
 */
package ru.altavan.app.data.api.model

import androidx.annotation.StringRes
import ru.altavan.app.R

/**
 * Brake and Lock also exist in the bike enum but are separate constants. Reordering entries
 * changes their ordinals, which matters wherever ordinals are stored.
 */
enum class DamageTypesScooter(@StringRes val title: Int) {
    Stem(R.string.damage_scooter_stem),
    Battery(R.string.damage_scooter_battery),
    Brake(R.string.damage_scooter_brake),
    SpeedThrottle(R.string.damage_scooter_throttle),
    FrontTire(R.string.damage_scooter_front_tire),
    RearTire(R.string.damage_scooter_rear_tire),
    SensorBox(R.string.damage_scooter_sensor_box),
    KickStand(R.string.damage_scooter_kickstand),
    Handlebar(R.string.damage_scooter_handlebar),
    Lock(R.string.damage_scooter_lock),
    DashBoard(R.string.damage_scooter_dashboard),
    Cable(R.string.damage_scooter_cable),
    RearFender(R.string.damage_scooter_rear_fender),
    Flashlight(R.string.damage_scooter_flashlight),
    Deck(R.string.damage_scooter_deck),
}
