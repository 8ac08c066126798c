/*
 * Wraps a receipt's additional data in one required, non-null field.
 */
package ru.altavan.app.data.api.model

data class ReceiptModel(
    val additionalData: AdditionalData
)
