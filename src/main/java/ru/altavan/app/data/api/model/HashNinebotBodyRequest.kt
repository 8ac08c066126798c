/*
 * Request body with an identifier and a numeric id, where only identifier has an explicit JSON
 * name.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class HashNinebotBodyRequest(
    @SerializedName("identifier") val identifier: String,
    val id: Int
)
