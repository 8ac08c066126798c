/*
 * Request body carrying only an identifier, sent under the key identifier.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class HashOfoBodyRequest(
    @SerializedName("identifier") val identifier: String
)
