package ru.altavan.app.data.api.model

/**
 * Renaming or reordering constants changes their name() and ordinal() values.
 */
enum class DamageTypesBike {
    Saddle,
    Lock,
    BikeNumber,
    Tire,
    Pedals,
    Chain,
    Brake,
    Other,
}
