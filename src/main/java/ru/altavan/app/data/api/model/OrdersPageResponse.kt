package ru.altavan.app.data.api.model

/**
 * Содержит страницу заказов
 */
data class OrdersPageResponse(
    val totalPages: Int,
    val totalItems: Int,
    val currentPage: Int,
    val itemsOnPage: Int,
    val entries: List<Order>
)
