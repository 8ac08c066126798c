/*
 * Holds one appeal record as Gson reads it from JSON, with each property filled from the key named
 * in its @SerializedName.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and has no default, so a key missing from the JSON leaves that
 * property null, while building one in Kotlin needs all twenty arguments. Dates and state stay raw
 * strings, and location and posts nest MapCoordinates and UserProblemPost objects, which the same
 * Gson pass fills in.
 */
data class UserAppeal(

  @SerializedName("id")
  val id: String?,

  @SerializedName("reasonDescriptions")
  val reasonDescriptions: List<String>?,

  @SerializedName("groupDescription")
  val groupDescription: String?,

  @SerializedName("transportIdentifier")
  val transportIdentifier: String?,

  @SerializedName("audioComment")
  val audioComment: String?,

  @SerializedName("comment")
  val comment: String?,

  @SerializedName("location")
  val location: MapCoordinates?,

  @SerializedName("createDateTimeUtc")
  val createDateTimeUtc: String?,

  @SerializedName("modifyDateTimeUtc")
  val modifyDateTimeUtc: String?,

  @SerializedName("isArchive")
  val isArchive: Boolean?,

  @SerializedName("operator")
  val operator: String?,

  @SerializedName("photos")
  val photos: List<String>?,

  @SerializedName("phoneNumber")
  val phoneNumber: String?,

  @SerializedName("posts")
  val posts: List<UserProblemPost>?,

  @SerializedName("requestNumber")
  val requestNumber: Int?,

  @SerializedName("requestNumberFormat")
  val requestNumberFormat: String?,

  @SerializedName("vendorId")
  val vendorId: String?,

  @SerializedName("lastTransportIdentifier")
  val lastTransportIdentifier: String?,

  @SerializedName("lastVendorId")
  val lastVendorId: String?,

  @SerializedName("state")
  val state: String?
)
