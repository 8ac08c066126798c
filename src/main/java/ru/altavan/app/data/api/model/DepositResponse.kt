/*
 * Holds a deposit amount as two integers, along with a culture string and preformatted text.
 */
package ru.altavan.app.data.api.model

class DepositResponse(
    val value: Int,
    val culture: String,
    val value100: Int,
    val valueFormatted: String
)
