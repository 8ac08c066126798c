/*
 * Holds one news item, which starts unread and dated at the moment of creation.
 */
package ru.altavan.app.data.api.model

import java.util.Date

data class News(
		var pubDate: Date = Date(),
		var title: String = "",
		var content: String = "",
		var link: String = "",
		var isUnRead: Boolean = true)
