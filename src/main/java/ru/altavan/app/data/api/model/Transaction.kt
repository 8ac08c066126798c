/*
 * Value record for one transaction, mixing invoice, card and bonus details; debit, credit,
 * bonuses, debitBonus, invoiceType and receipt are nullable, while all other fields are declared
 * non-null.
 */
package ru.altavan.app.data.api.model

import java.util.Date

data class Transaction(
    val id: String,
    val comment: String,
    val createDateTimeUtc: Date,
    val debit: BonusesResponse?,
    val credit: BonusesResponse?,
    val invoiceNumber: Int,
    val invoicePayedStatus: String,
    val invoiceStatus: String,
    val cardNumber: String,
    val cardType: String,
    val cardExpDate: Date,
    val cardStatus: String,
    val invoiceType: String?,
    val receipt: String?,
    val bonuses: BonusesResponse?,
    val debitBonus: BonusesResponse?
)
