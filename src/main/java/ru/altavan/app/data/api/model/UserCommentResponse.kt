/*
 * Gson model of a comment result: a succeeded flag plus a list of ErrorComment errors.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson skips Kotlin's null checks, so errors can still be null if its key is absent.
 */
data class UserCommentResponse(

  @SerializedName("errors")
  val errors: List<ErrorComment>,

  @SerializedName("succeeded")
  val succeeded: Boolean
)
