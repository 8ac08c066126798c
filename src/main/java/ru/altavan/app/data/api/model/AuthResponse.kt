/*
 * Maps the snake_case token fields from JSON. Only the refresh token may be null.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("access_token") val token: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("refresh_token") val refreshToken: String?
)
