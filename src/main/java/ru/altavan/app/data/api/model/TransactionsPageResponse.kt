/*
 * One page of transactions with its paging counters: totals, current page and page size.
 */
package ru.altavan.app.data.api.model

data class TransactionsPageResponse(
    val totalPages: Int,
    val totalItems: Int,
    val currentPage: Int,
    val itemsOnPage: Int,
    val entries: List<Transaction>
)
