/*
 * Describes one card; it is Serializable, and its String and Date fields are serializable too.
 */
package ru.altavan.app.data.api.model

import java.io.Serializable
import java.util.Date

class CardsResponse(
    val cardType: String,
    val cardHolder: String,
    val cardNumber: String,
    val id: String,
    val expDate: Date,
    val registerDateTimeUtc: Date,
    val status: String,
) :
    Serializable
