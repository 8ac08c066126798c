/*
 * Carries a culture string, an Apple Pay flag and a code.
 */
package ru.altavan.app.data.api.model

data class PlacesMyResponse (
        val culture: String,
        val useApplePay: Boolean,
        val code: String
        )
