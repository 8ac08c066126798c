/*
 * Lists the activity states read from JSON by Gson. OPENING is matched by the string "Ordering",
 * so enum names differ from the wire values.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

enum class ActivityStatus {
    @SerializedName("NA")
    NA,

    @SerializedName("Booking")
    BOOKING,

    @SerializedName("Ordering")
    OPENING,

    @SerializedName("Ordered")
    ORDERED,

    @SerializedName("Waiting")
    WAITING,

    @SerializedName("Closing")
    CLOSING
}
