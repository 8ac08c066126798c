/*
 * Request body that carries only a scooter identifier, sent under the key scooterIdentifier.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ScooterIdentifierRequestBody(
    @SerializedName("scooterIdentifier")
    val scooterIdentifier: String
)
