/*
 * Holds a receipt URL, which is declared non-null.
 */
package ru.altavan.app.data.api.model

data class AdditionalData(val ofdReceiptUrl: String)
