/*
 * Wraps a single ReceiptModel under the property name model.
 */
package ru.altavan.app.data.api.model

data class TransactionReceipt(
    val model: ReceiptModel
)
