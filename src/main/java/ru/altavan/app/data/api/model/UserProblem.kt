/*
 * Maps id, description, title and a UserProblemReason list from JSON, all declared non-null.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class UserProblem(
    @SerializedName("id") val id: String,
    @SerializedName("description") val description: String,
    @SerializedName("title") val title: String,
    @SerializedName("reasons") val reasons: List<UserProblemReason>
)
