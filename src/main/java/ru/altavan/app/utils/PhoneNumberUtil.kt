/*
 * Formats a phone number into international notation with libphonenumber, and falls back to the
 * raw input if it cannot be parsed.
 */
package ru.altavan.app.utils

import android.app.Activity

import io.michaelrocks.libphonenumber.android.NumberParseException

object PhoneNumberUtil {
    fun getFormattedPhoneNumber(activity: Activity, phoneNumber: String, regionCode: String): String {
        // A new library instance is created on every call, using the activity as its context.
        val phoneNumberUtil = io.michaelrocks.libphonenumber.android.PhoneNumberUtil.createInstance(activity)
        return try {
            // The region code is used to read numbers written without a leading plus.
            val phone = phoneNumberUtil.parse(phoneNumber, regionCode)
            phoneNumberUtil.format(phone, io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (ex: NumberParseException) {
            ex.printStackTrace()
            return phoneNumber
        }
    }
}
