package ru.altavan.app.data.api.model

import java.util.Date

/**
 * A Date holds an instant; its wire format depends on the serializer's date settings. A null
 * birth date is left out of the request.
 */
data class ProfileRequestBody(
        val email: String,
        val name: String,
        val birthDateUtc: Date?,
        val avatarBase64: String
)
