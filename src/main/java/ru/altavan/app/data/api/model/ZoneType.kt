/*
 * Marks a zone as USE or END; Gson reads unknown names as null.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

enum class ZoneType {
    @SerializedName("USE")
    USE,
    @SerializedName("END")
    END,
}
