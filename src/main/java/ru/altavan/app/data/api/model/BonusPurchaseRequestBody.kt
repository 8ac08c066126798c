/*
 * Request body that names the card to charge and the bonus packet to buy.
 */
package ru.altavan.app.data.api.model

data class BonusPurchaseRequestBody(
    val cardId: String,
    val bonusPacketId: String
)
