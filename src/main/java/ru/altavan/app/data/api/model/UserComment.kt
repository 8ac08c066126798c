/*
 * Gson model pairing comment text with photo strings; both default to null, so either can be left
 * out.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class UserComment(

  @SerializedName("comment")
  val comment: String? = null,

  @SerializedName("photos")
  val photos: List<String>? = null
)
