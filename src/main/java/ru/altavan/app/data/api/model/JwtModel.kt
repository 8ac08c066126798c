/*
 * Holds decoded JWT claims; Gson maps the client_id claim to clientId.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class JwtModel(
    val nbf: String,
    val exp: String,
    val iss: String,
    val aud: List<String>,

    @SerializedName("client_id")
    val clientId: String,

    val scope: List<String>
)
