/*
 * Mutable problem report filled in after construction; transportNumber serializes under the JSON
 * key transportIdentifier, and audioComment stays null unless set, which default Gson output
 * omits.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class UserProblemsReport(
    @SerializedName("transportIdentifier")
    var transportNumber: String = "",
    @SerializedName("photos")
    val photos: MutableList<String> = mutableListOf(),
    @SerializedName("comment")
    var comment: String = "",
    @SerializedName("reasonIds")
    val reasonIds: MutableList<String> = mutableListOf(),
    @SerializedName("location")
    var location: MapCoordinates = MapCoordinates(),
    @SerializedName("audioComment")
    var audioComment: String? = null
)
