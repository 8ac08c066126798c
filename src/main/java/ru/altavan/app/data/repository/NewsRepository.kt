/*
 * Defines the news data contract: RSS element names given as default getters, an unread-news
 * check, a synchronous list of important news, and a Single that loads news for an optional
 * location and locale.
 */
package ru.altavan.app.data.repository

import android.location.Location
import io.reactivex.Single
import java.util.Locale
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.News

interface NewsRepository {

    /**
     * Each tag name is a getter with a default body, so implementations inherit these strings
     * unless they override them.
     */
    val RSS_TAG_ITEM: String get() = "item"
    val RSS_TAG_TITLE: String get() = "title"
    val RSS_TAG_LINK: String get() = "link"
    val RSS_TAG_GUID: String get() = "guid"
    val RSS_TAG_CONTENT_ENCODED: String get() = "content:encoded"
    val RSS_TAG_DESCRIPTION: String get() = "description"
    val RSS_TAG_PUB_DATE: String get() = "pubDate"
    val RSS_TAG_CATEGORY: String get() = "category"

    fun hasUnreadNews(): Boolean
    fun getImportantNews(): List<ImportantNews>

    fun getNews(location: Location?, sysLocale: Locale?): Single<List<News>>
}
