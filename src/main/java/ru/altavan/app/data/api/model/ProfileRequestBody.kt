package ru.altavan.app.data.api.model

import java.util.Date

/**
 * A Date holds an instant; its wire format depends on the serializer's date settings.
 */
data class ProfileRequestBody(
        val email: String,
        val name: String,
        val birthDateUtc: Date,
        val avatarBase64: String
)
