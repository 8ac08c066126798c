/*
 * Request body carrying a card cryptogram packet and holder name, both required.
 */
package ru.altavan.app.data.api.model

class CardRequestBody(
    val cardCryptogramPacket: String,
    val cardHolder: String
)
