/*
 * Wraps a list of vehicles that Gson reads from the bikes key.
 */
package ru.altavan.app.data.api.model

class FreeBikesResponse(
    val bikes: List<VehicleResponse>
)
