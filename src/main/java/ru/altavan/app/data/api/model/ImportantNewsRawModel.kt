/*
 * Maps one JSON news record onto Kotlin fields through Gson SerializedName keys, so the property
 * names can differ from the wire names; the start and end dates arrive as unparsed strings, and
 * action is the only field declared nullable.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ImportantNewsRawModel(
        @SerializedName("id")
        val id: Int,
        @SerializedName("post_title")
        val title: String,
        @SerializedName("post_content")
        val content: String,
        @SerializedName("date1")
        val dateStart: String,
        @SerializedName("date2")
        val dateEnd: String,
        @SerializedName("active")
        val active: Boolean,
        @SerializedName("guid")
        val guid: String,
        @SerializedName("category")
        val category: String,
        @SerializedName("img")
        val imgUrl: String,
        @SerializedName("action")
        val action: String?
)
