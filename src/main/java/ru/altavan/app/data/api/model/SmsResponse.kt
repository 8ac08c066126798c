/*
 * Reads the SMS code length from the JSON key smsCodeLength into codeLength.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class SmsResponse(@SerializedName("smsCodeLength") val codeLength: Int)
