/*
 * Carries optional coordinates and a language; any field may be null.
 */
package ru.altavan.app.data.api.model

data class ImpotantNewsRequestBody(
        val lat: Double?,
        val lng: Double?,
        val language: String?
)
