/*
 * Lock kinds; Gson reads and writes NA as the JSON string None.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

enum class LockType {
    @SerializedName("None")
    NA,

    @SerializedName("Code")
    Code,

    @SerializedName("Electro")
    Electro
}
