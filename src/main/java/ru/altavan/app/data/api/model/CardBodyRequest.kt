/*
 * Request body pairing a card id with a deposit package id.
 */
package ru.altavan.app.data.api.model

class CardBodyRequest (
    val cardId: String,
    val depositPackageId: String,
)
