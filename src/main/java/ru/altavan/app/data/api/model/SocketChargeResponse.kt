/*
 * Pairs an identifier with its ChargeResponse; Gson reads bikeIdentifier or transportIdentifier
 * into it, but writes bikeIdentifier.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class SocketChargeResponse(@SerializedName(value = "bikeIdentifier", alternate = ["transportIdentifier"]) val identifier: String,
                                @SerializedName("charge") val charge: ChargeResponse
)
