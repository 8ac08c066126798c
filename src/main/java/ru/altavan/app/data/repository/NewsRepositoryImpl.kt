/*
 * Downloads the RSS feed at the profile's rssUrl inside an RxJava Single and turns each item into
 * a News object, collected in latestNews. It then asks a Retrofit service for important news and
 * keeps the filtered result in importantNews. The XmlPullParser and both lists are instance
 * fields, so each getNews run refills them, and hasUnreadNews and getImportantNews read whatever
 * the last run left. The subscribe body does blocking network I/O, including blockingGet, so it
 * has to run on a background scheduler.
 */
package ru.altavan.app.data.repository

import android.location.Location
import io.reactivex.Single
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import ru.altavan.app.Logger
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.ImpotantNewsRequestBody
import ru.altavan.app.data.api.model.News
import ru.altavan.app.data.api.model.ShowMethod
import ru.altavan.app.data.api.service.BikesharingImportantNewsService
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.logToCrashlytics

class NewsRepositoryImpl : NewsRepository {

    /**
     * One parser is reused by every call; setInput resets it to the new stream.
     */
    private val xmlPullParser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
    /**
     * getNews emits this same list object, so the next run clears and refills the list an earlier
     * subscriber received.
     */
    private val latestNews: MutableList<News> = mutableListOf()
    /**
     * A var because the end of getNews replaces it with the server's list.
     */
    private var importantNews: MutableList<ImportantNews> = mutableListOf()

    override fun getNews(location: Location?, sysLocale: Locale?): Single<List<News>> {
        return Single.create { emitter ->
            val lastRead = StorageRepositoryImpl.getLastNewsReadDate()
            var rssStream: InputStream? = null
            try {
                // A null profile or rssUrl makes URL throw, which reaches the outer catch and
                // errors the Single.
                rssStream = URL(StorageSplashRepositoryHawkImpl.getProfile()?.rssUrl)
                    .openConnection()
                    .getInputStream()
                // With a null encoding, the parser works out the encoding from the stream itself.
                xmlPullParser.setInput(rssStream, null)

                var currentNews: News? = null
                var currentImportantNews: ImportantNews? = null

                // Both lists are emptied first, so only items from this run collect in them.
                latestNews.clear()
                importantNews.clear()

                // currentNews is non-null only between an item's start and end tags, and child
                // tags are read only in that span.
                while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                    if (xmlPullParser.eventType == XmlPullParser.START_TAG && xmlPullParser.name == RSS_TAG_ITEM) {
                        currentNews = News()
                    } else if (xmlPullParser.eventType == XmlPullParser.END_TAG && xmlPullParser.name == RSS_TAG_ITEM && currentNews != null) {
                        // An item whose category produced an ImportantNews never goes into
                        // latestNews. It is kept only if it is active and now lies strictly
                        // between its start and end dates.
                        if (currentImportantNews != null) {
                            if (currentImportantNews.active && currentImportantNews.startDate.before(Date()) && currentImportantNews.endDate.after(
                                    Date()
                                )
                            ) {
                                importantNews.add(currentImportantNews)
                            }
                            currentNews = null
                            currentImportantNews = null
                        } else {
                            latestNews.add(currentNews)
                            currentNews = null
                        }
                    } else if (xmlPullParser.eventType == XmlPullParser.START_TAG && currentNews != null &&
                        listOf(
                            RSS_TAG_PUB_DATE, RSS_TAG_TITLE, RSS_TAG_DESCRIPTION, RSS_TAG_LINK, RSS_TAG_CATEGORY,
                            RSS_TAG_CONTENT_ENCODED
                        ).contains(xmlPullParser.name)
                    ) {
                        when (xmlPullParser.name) {
                            RSS_TAG_PUB_DATE -> {
                                try {
                                    val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                                    // nextText consumes the text up to the end tag. On a
                                    // ParseException, pubDate keeps whatever News() gave it and
                                    // isUnRead is left unchanged.
                                    currentNews.pubDate = dateFormat.parse(xmlPullParser.nextText())
                                    currentNews.isUnRead = currentNews.pubDate.after(lastRead)
                                } catch (e: ParseException) {
                                    e.logToCrashlytics(
                                        "Error while parsing date",
                                        NewsRepositoryImpl::class.java.simpleName
                                    )
                                }
                            }
                            RSS_TAG_TITLE -> {
                                currentNews.title = xmlPullParser.nextText()
                            }
                            RSS_TAG_DESCRIPTION -> {
                                val descriptionText = xmlPullParser.nextText()
                                // Keeps only the text before the first occurrence of the marker
                                // string and strips paragraph tags, so "<p>Hi</p>" becomes "Hi".
                                currentNews.content = descriptionText
                                    .substringBefore("<p>Сообщение")
                                    .replace("<p>", "")
                                    .replace("</p>", "")
                                // If the category came earlier in the item, this keeps the
                                // important copy's content in step.
                                if (currentImportantNews != null) {
                                    currentImportantNews.content = currentNews.content
                                }
                            }
                            RSS_TAG_LINK -> {
                                currentNews.link = xmlPullParser.nextText()
                            }
                            RSS_TAG_CATEGORY -> {
                                // Only exactly five comma-separated fields count as settings: id,
                                // start, end, active flag and show method. Any other count leaves
                                // the item regular.
                                val allSettings = xmlPullParser.nextText().split(",")
                                if (allSettings.size == 5) {
                                    try {
                                        // pubDate, title and link are copied as parsed so far;
                                        // only content and imgUrl are updated by later tags.
                                        // toBoolean gives true only for "true" in any case, and
                                        // capitalize turns "popup" into "Popup" for valueOf. Any
                                        // failure leaves currentImportantNews unchanged.
                                        currentImportantNews = ImportantNews(
                                            id = allSettings[0].toInt(),
                                            startDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                                                allSettings[1]
                                            ),
                                            endDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                                                allSettings[2]
                                            ),
                                            active = allSettings[3].toBoolean(),
                                            showMethod = ShowMethod.valueOf(allSettings[4].capitalize()),
                                            pubDate = currentNews.pubDate,
                                            title = currentNews.title,
                                            content = currentNews.content,
                                            link = currentNews.link
                                        )
                                    } catch (e: Exception) {
                                        Logger.writeCommonDebugLog(
                                            NewsRepositoryImpl::class.java.simpleName,
                                            "Error while parsing news"
                                        )
                                        e.logToCrashlytics(
                                            "Error while parsing news",
                                            NewsRepositoryImpl::class.java.simpleName
                                        )
                                    }
                                }
                            }
                            RSS_TAG_CONTENT_ENCODED -> {
                                val contentEncoded = xmlPullParser.nextText()
                                // Content before the first figure is kept. Without a figure the
                                // whole content is kept.
                                val index = contentEncoded.indexOf("<figure class")
                                val contentText = if (index != -1) {
                                    contentEncoded.substring(0, index)
                                } else {
                                    contentEncoded
                                }
                                if (currentImportantNews != null) {
                                    currentImportantNews.content = contentText
                                }
                                // the image is looked up in the whole encoded content, figure included
                                var indexImage = contentEncoded.indexOf("src=")
                                // The search starts at indexImage + 6, past `src="`. When src is
                                // missing, indexImage is -1, so the search starts at 5, but the
                                // check below still skips the branch.
                                var indexImageEnd = contentEncoded.indexOf(" alt=", indexImage + 6)
                                if (indexImage != -1 && indexImageEnd != -1) {
                                    // +5 skips `src="` and -2 drops the closing quote and space
                                    // before " alt=". For `src="a.png" alt=`, start is 5 and end
                                    // is 9, giving "a.png". Only the first src and the first alt
                                    // after it are used.
                                    val imageUrl = contentEncoded.substring(IntRange(indexImage + 5, indexImageEnd - 2))
                                    if (currentImportantNews != null) {
                                        currentImportantNews.imgUrl = imageUrl
                                    }
                                }
                            }
                        }
                    }
                }
                // The list built from the feed is dropped here, so importantNews ends up holding
                // only the server's items.
                importantNews.clear()
                // Only the branch without a location uses this body. A null sysLocale becomes the
                // string "null".
                val requestBody = ImpotantNewsRequestBody(location?.latitude, location?.longitude, sysLocale.toString())
                // With a location, the request takes newsUrl, the coordinates and the locale with
                // underscores turned into hyphens, so en_US becomes en-US. The !! throws if the
                // profile or newsUrl is null, which errors the Single.
                importantNews = if (location != null) {
                    ApiFactory.getRetrofit(BikesharingImportantNewsService::class.java).getImportantNews(
                        StorageSplashRepositoryHawkImpl.getProfile()?.newsUrl!!,
                        location.latitude,
                        location.longitude,
                        sysLocale.toString().replace("_", "-")
                    )
                        .map { news ->
                            news.channel
                                .mapNotNull { item ->
                                    try {
                                        // Only fields 3 and 4 of the category are read here; id,
                                        // dates and text come from the item's own fields. Any
                                        // exception, including a category with fewer than five
                                        // fields, maps the item to null and drops it.
                                        val allSettings = item.category.split(",")
                                        ImportantNews(
                                            id = item.id,
                                            startDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                                                item.dateStart
                                            ),
                                            endDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                                                item.dateEnd
                                            ),
                                            active = allSettings[3].toBoolean(),
                                            showMethod = ShowMethod.valueOf(allSettings[4].capitalize()),
                                            title = item.title,
                                            content = item.content,
                                            imgUrl = item.imgUrl,
                                            link = item.guid,
                                            action = item.action
                                        )
                                    } catch (ignored: Exception) {
                                        null
                                    }
                                }
                                .filter {
                                    // Same window test as for feed items, with both bounds
                                    // exclusive.
                                    val now = Date()
                                    it.active && it.startDate.before(now) && it.endDate.after(now)
                                }
                        }
                        .blockingGet()
                        .toMutableList()
                } else {
                    // Without a location, the body carries null coordinates and the locale string
                    // unchanged.
                    ApiFactory.getRetrofit(BikesharingImportantNewsService::class.java).getMenuNews(
                        requestBody
                    )
                        .map { news ->
                            news.channel
                                .mapNotNull { item ->
                                    try {
                                        // The mapping and filtering match the location branch
                                        // exactly.
                                        val allSettings = item.category.split(",")
                                        ImportantNews(
                                            id = item.id,
                                            startDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                                                item.dateStart
                                            ),
                                            endDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(
                                                item.dateEnd
                                            ),
                                            active = allSettings[3].toBoolean(),
                                            showMethod = ShowMethod.valueOf(allSettings[4].capitalize()),
                                            title = item.title,
                                            content = item.content,
                                            imgUrl = item.imgUrl,
                                            link = item.guid,
                                            action = item.action
                                        )
                                    } catch (ignored: Exception) {
                                        null
                                    }
                                }
                                .filter {
                                    val now = Date()
                                    it.active && it.startDate.before(now) && it.endDate.after(now)
                                }
                        }
                        .blockingGet()
                        .toMutableList()
                }
                // Only regular items are emitted; callers read important news afterwards through
                // getImportantNews.
                emitter.onSuccess(latestNews)
            } catch (e: Exception) {
                Logger.writeCommonDebugLog(NewsRepositoryImpl::class.java.simpleName, "Error while parsing news")
                e.logToCrashlytics(
                    "Error while parsing news",
                    NewsRepositoryImpl::class.java.simpleName
                )
                // Any failure from the feed or the server ends up here, and the lists keep
                // whatever was added before it.
                emitter.onError(e)
            } finally {
                try {
                    // Runs on every path; a failure while closing is ignored so it cannot replace
                    // the result already emitted.
                    rssStream?.close()
                } catch (ignored: IOException) {
                }
            }
        }
    }

    override fun hasUnreadNews(): Boolean {
        // Only the first item's pubDate is compared. This is false for an empty feed, before any
        // run has filled the list, and after a run that failed before adding an item.
        return latestNews.isNotEmpty() && latestNews[0].pubDate.after(StorageRepositoryImpl.getLastNewsReadDate())
    }

    /**
     * Returns the live list object, which the next getNews run clears and then replaces.
     */
    override fun getImportantNews() = importantNews

}
