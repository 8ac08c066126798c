/*
 * Error body with per-key errors plus error and error_description strings, and every field may be
 * null.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

class ErrorResponse(
    val errors: List<ErrorItem>?,
    val error: String?,
    @SerializedName(value = "error_description")
    val errorDescription: String?
)
