package ru.altavan.app.data.api.model

import java.util.Date

/**
 * Данные для запроса страницы заказов
 */
data class OrdersPageRequestBody(
    val start: Date,
    val end: Date,
    val pageSize: Int,
    val currentPage: Int
)
