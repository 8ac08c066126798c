package ru.altavan.app.data.api.model

/**
 * The serialized body holds only bikeIdentifier, whichever constructor builds it.
 */
class BikeIdentifierRequestBody(
        val bikeIdentifier: String
) {
    // The token is accepted but not sent
    constructor(bikeIdentifier: String, bluetoothToken: Int) : this(bikeIdentifier)
}
