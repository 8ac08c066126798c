/*
 * Describes a last purchase; every field is nullable and may be absent.
 */
package ru.altavan.app.data.api.model

data class LastPurchaseResponse(
    val amount: BonusesResponse?,
    val dateTimeUtc: String?,
    val vendorId: String?
)
