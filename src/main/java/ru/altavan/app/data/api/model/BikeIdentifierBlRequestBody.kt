/*
 * Request body that pairs a bike identifier with an integer Bluetooth token.
 */
package ru.altavan.app.data.api.model

class BikeIdentifierBlRequestBody(
        val bikeIdentifier: String,
        val bluetoothToken: Int
)
