/*
 * Wraps the list of raw news records found under the JSON data key.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ImportantNewsRawResponse(
        @SerializedName("data")
        val channel: List<ImportantNewsRawModel>
)
