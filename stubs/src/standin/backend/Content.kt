// Stand-in for the app's rental backend: content — important news as JSON (profile.newsUrl and
// news/postApi.php), the news feed as RSS (profile.rssUrl), files under /photos/ (seeded
// placeholders and everything uploaded) and the FAQ page.
package standin.backend

import okhttp3.mockwebserver.MockResponse
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal class Content(private val b: StandInBackend) : Area {
    private val w get() = b.world

    override fun register(r: Router) {
        r.get("news/newsApi.php", Access.PUBLIC) { c -> json(obj("data" to important(c.base))) }
        r.get("news/postApi.php", Access.PUBLIC) { c -> json(obj("channel" to important(c.base))) }
        r.get("news/rss", Access.PUBLIC) { c -> text(rss(c.base), "application/rss+xml") }
        r.get("news/{id}", Access.PUBLIC) { c -> newsPage(c.param("id")) }
        r.get("photos/{*path}", Access.PUBLIC) { c ->
            val file = w.photos[c.param("path")] ?: throw apiError("FileNotFound", "Нет файла ${c.param("path")}", 404)
            bytes(file.first, file.second)
        }
        r.get("faq", Access.PUBLIC) { text(faqPage(), "text/html") }
    }

    private fun day(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(java.util.Date(ms))

    private fun imageUrl(base: String, img: String?) = img?.let { if (it.startsWith("http")) it else "${base}photos/$it" } ?: ""

    /** News items shown as pop-ups; category = "id,start,end,active,showMethod". */
    private fun important(base: String) = w.news.filter { it.important }.map { n ->
        obj("id" to n.id, "post_title" to n.title, "post_content" to n.content, "date1" to day(n.activeFrom), "date2" to day(n.activeTo),
            "active" to n.active, "guid" to "${base}news/${n.id}",
            "category" to "${n.id},${day(n.activeFrom)},${day(n.activeTo)},${n.active},${n.showMethod}",
            "img" to imageUrl(base, n.img), "action" to n.action)
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** RSS 2.0 of the ordinary news, newest first; content:encoded is never empty (the app needs that). */
    private fun rss(base: String): String {
        val pub = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        val items = w.news.filter { !it.important && it.active }.sortedByDescending { it.published }.joinToString("\n") { n ->
            val img = n.img?.let { "<figure class=\"wp-block-image\"><img src=\"${imageUrl(base, it)}\" alt=\"\"/></figure>" } ?: ""
            """  <item>
    <title>${xml(n.title)}</title>
    <link>${base}news/${n.id}</link>
    <description>${xml("<p>${n.content}</p>")}</description>
    <pubDate>${pub.format(java.util.Date(n.published))}</pubDate>
    <content:encoded><![CDATA[<p>${n.content}</p>$img]]></content:encoded>
  </item>"""
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/">
<channel>
  <title>${xml(w.cityName)}: новости</title>
  <link>${base}news/rss</link>
  <description>Новости проката</description>
$items
</channel>
</rss>
"""
    }

    private fun newsPage(id: String): MockResponse {
        val n = w.news.firstOrNull { it.id.toString() == id } ?: throw apiError("NewsNotFound", "Новость не найдена", 404)
        return text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${xml(n.title)}</title></head><body><h2>${xml(n.title)}</h2><p>${xml(n.content)}</p></body></html>\n", "text/html")
    }

    private fun faqPage(): String {
        val items = w.faq.joinToString("\n") { "<h3>${xml(it.str("q").orEmpty())}</h3>\n<p>${xml(it.str("a").orEmpty())}</p>" }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Вопросы и ответы</title></head><body>\n<h2>Вопросы и ответы — ${xml(w.cityName)}</h2>\n$items\n</body></html>\n"
    }
}
