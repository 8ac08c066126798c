/*
 * Sign-in credentials; Gson reads and writes username under the JSON key userName.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class SignInRequestBody(@SerializedName("userName") val username: String,
                             val password: String
)
