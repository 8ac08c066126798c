/*
 * Gson-mapped problem reason with id, title and description, all declared non-null.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class UserProblemReason(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String
)
