/*
 * Request body that pairs an account id with a card id.
 */
package ru.altavan.app.data.api.model

data class DeptRequestBody(
    val accountId: String,
    val cardId: String
)
