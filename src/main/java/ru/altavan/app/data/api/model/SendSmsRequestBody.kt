/*
 * Groups a phone number with the device's model, OS version and unique id.
 */
package ru.altavan.app.data.api.model

data class SendSmsRequestBody(val phoneNumber: String,
                              val phoneModel: String,
                              val osVersion: String,
                              val uniqueId: String
)
