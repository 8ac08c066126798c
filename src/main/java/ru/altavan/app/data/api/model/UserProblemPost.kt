package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * Проблемы
 */
data class UserProblemPost(
    @SerializedName("comment")
    val comment: String?,
    @SerializedName("photos")
    val photos: List<String>?,
    @SerializedName("createDateTimeUtc")
    val createDateTimeUtc: String?,
    @SerializedName("direction")
    val direction: String?,
    @SerializedName("operatorName")
    val operatorName: String?,
    @SerializedName("operatorId")
    val operatorId: String?
)
