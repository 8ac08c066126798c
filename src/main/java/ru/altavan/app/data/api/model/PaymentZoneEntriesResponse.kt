/*
 * Wraps the list of payment zones read from the JSON entries field.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

class PaymentZoneEntriesResponse(
    @SerializedName("entries")
    val entries: List<PaymentZoneResponse>
)
