package ru.altavan.app.data.api.model

/**
 * Renaming or reordering constants changes their name() and ordinal() values.
 */
enum class DamageTypesScooter {
    Stem,
    Battery,
    Brake,
    SpeedThrottle,
    FrontTire,
    RearTire,
    SensorBox,
    KickStand,
    Handlebar,
    Lock,
    DashBoard,
    Cable,
    RearFender,
    Flashlight,
    Deck,
}
