/*
 * Gson-parsed reply to an order call, holding a result string and a succeeded flag.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ScooterOrderResponse(
    @SerializedName("result")
    val result: String,
    @SerializedName("succeeded")
    val succeeded: Boolean
)
