/*
 * Holds one news item with its display window, an active flag and a ShowMethod; pubDate defaults
 * to the moment of construction and the text fields default to empty strings.
 */
package ru.altavan.app.data.api.model

import java.util.Date

data class ImportantNews(
        val id: Int,
        val startDate: Date,
        val endDate: Date,
        val active: Boolean,
        val showMethod: ShowMethod,
        val pubDate: Date = Date(),
        val title: String = "",
        var content: String = "",
        val link: String = "",
        var imgUrl: String = "",
        var action: String? = "")
