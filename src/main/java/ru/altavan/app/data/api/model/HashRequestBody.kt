/*
 * Request body pairing an identifier with an integer bluetoothToken.
 */
package ru.altavan.app.data.api.model

data class HashRequestBody(
    val identifier: String,
    val bluetoothToken: Int
)
