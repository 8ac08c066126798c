/*
 * Wraps a list of vehicle models under an entries key.
 */
package ru.altavan.app.data.api.model

data class BikeModelEntriesResponse(val entries: List<VehicleModel>)
