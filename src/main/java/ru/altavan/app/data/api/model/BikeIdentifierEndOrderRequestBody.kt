/*
 * Request body that ends an order with the bike's coordinates and optional finish photos.
 */
package ru.altavan.app.data.api.model

class BikeIdentifierEndOrderRequestBody(
        val bikeIdentifier: String,
        val locationLat: Double,
        val locationLng: Double,
        val photos: List<VehicleFinishPhoto>?
)
