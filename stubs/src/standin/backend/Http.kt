// Stand-in for the app's rental backend: HTTP plumbing shared by every area (routing, request
// parsing, JSON answers, the app's error envelope, money and date formats).
package standin.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** A JSON object under construction; nulls are left out when serialized. */
internal fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*pairs)

internal fun json(body: Any?, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

/** The answer for Completable calls: 2xx with no body. */
internal fun empty(code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody("")

internal fun text(body: String, type: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "$type; charset=utf-8").setBody(body)

internal fun bytes(data: ByteArray, type: String): MockResponse = MockResponse()
    .setHeader("Content-Type", type).setBody(okio.Buffer().write(data))

/** Thrown by handlers to answer at once with [response]. */
internal class Fail(val response: MockResponse) : RuntimeException(null, null, false, false)

/**
 * The app's error envelope (ErrorHandlingInterceptor): a non-empty `errors` list plus `result`, which
 * the app maps to its exceptions (BikeAlreadyBooked, DebtFound, ErrorRateMaxLimit, ...).
 */
internal fun apiError(result: String, message: String, code: Int = 400, vararg extra: Pair<String, Any?>): Fail {
    val body = obj("errors" to listOf(obj("key" to result, "value" to listOf(message))), "result" to result, "succeeded" to false)
    extra.forEach { body[it.first] = it.second }
    return Fail(json(body, code))
}

/** OAuth errors of /connect/token; invalid_grant with a description means a wrong SMS code, without one a blocked user. */
internal fun oauthError(error: String, description: String?, code: Int = 400): Fail =
    Fail(json(obj("error" to error, "error_description" to description), code))

internal fun unauthorized(why: String): Fail = oauthError("invalid_token", why, 401)

// ---- money and dates ----------------------------------------------------------------------------

internal fun round2(v: Double): Double = (v * 100).roundToLong() / 100.0

internal fun rub(v: Double): String = String.format(Locale.US, "%.2f", round2(v)).replace('.', ',') + " ₽"

/** Money = {value, culture, value100, valueFormatted}, e.g. 12.5 → "12,50 ₽". */
internal fun money(v: Double): Map<String, Any?> {
    val r = round2(v)
    return obj("value" to r, "culture" to "ru-RU", "value100" to (r * 100).roundToLong(), "valueFormatted" to rub(r))
}

private val isoFormat = ThreadLocal.withInitial {
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

/** The app's Gson date format, in UTC: 2024-01-01T10:00:00+0000. */
internal fun iso(ms: Long): String = isoFormat.get().format(java.util.Date(ms))

/** Reads the dates the app sends (its own Gson format, ISO-8601 with Z, or a bare date). */
internal fun parseDate(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    for (p in listOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")) {
        try {
            return SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(s)?.time
        } catch (_: Exception) {
        }
    }
    return null
}

// ---- requests -----------------------------------------------------------------------------------

internal enum class Access { PUBLIC, CLIENT, USER }

/** One request as the handlers see it. */
internal class Call(val request: RecordedRequest, fallbackHost: String) {
    val method: String = request.method.uppercase(Locale.US)
    val url: HttpUrl = request.requestUrl
    val segments: List<String> = url.pathSegments().filter { it.isNotEmpty() }
    /** Where the client reached this server; used for absolute URLs handed out (news, ACS, receipts). */
    val base: String = "http://${request.getHeader("Host") ?: fallbackHost}/"
    val params = HashMap<String, String>()
    var account: Account? = null

    val user: Account get() = account ?: throw unauthorized("user token required")
    val body: String by lazy { request.body.readUtf8() }
    val json: JsonObject by lazy {
        try {
            JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        } catch (e: Exception) {
            JsonObject()
        }
    }
    /** The body as form fields (application/x-www-form-urlencoded). */
    val form: Map<String, String> by lazy {
        body.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    fun query(name: String): String? = url.queryParameter(name)
    fun queryDouble(name: String): Double? = query(name)?.toDoubleOrNull()
    fun param(name: String): String = params[name] ?: ""
}

internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.dbl(k: String): Double? = try { get(k)?.takeIf { it.isJsonPrimitive }?.asDouble } catch (e: Exception) { null }
internal fun JsonObject.int(k: String): Int? = dbl(k)?.toInt()
internal fun JsonObject.bool(k: String): Boolean? = get(k)?.takeIf { it.isJsonPrimitive }?.let {
    if (it.asJsonPrimitive.isBoolean) it.asBoolean else it.asString.toBoolean()
}
internal fun JsonObject.child(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.items(k: String): List<JsonElement> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
internal fun JsonObject.strings(k: String): List<String> = items(k).filter { it.isJsonPrimitive }.map { it.asString }
internal fun JsonObject.objects(k: String): List<JsonObject> = items(k).filter { it.isJsonObject }.map { it.asJsonObject }

/** A coordinate pair the app sent; (0,0), (-1,-1) and absent values mean "unknown". */
internal fun JsonObject.location(latKey: String = "locationLat", lngKey: String = "locationLng"): LatLng? =
    LatLng.known(dbl(latKey), dbl(lngKey))

// ---- routing ------------------------------------------------------------------------------------

internal class Route(val method: String, val parts: List<String>, val access: Access, val handler: (Call) -> MockResponse)

/**
 * Routes by method and path; literal segments match case-insensitively (as the real ASP.NET
 * routes do), `{name}` captures one segment and `{*name}` the rest of the path.
 */
internal class Router {
    private val routes = mutableListOf<Route>()

    fun on(method: String, path: String, access: Access = Access.USER, handler: (Call) -> MockResponse) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, access, handler)
    }

    fun get(path: String, access: Access = Access.USER, handler: (Call) -> MockResponse) = on("GET", path, access, handler)
    fun post(path: String, access: Access = Access.USER, handler: (Call) -> MockResponse) = on("POST", path, access, handler)
    fun delete(path: String, access: Access = Access.USER, handler: (Call) -> MockResponse) = on("DELETE", path, access, handler)

    fun match(call: Call): Pair<Route, Map<String, String>>? {
        for (r in routes) {
            if (r.method != call.method) continue
            val captured = matchParts(r.parts, call.segments) ?: continue
            return r to captured
        }
        return null
    }

    private fun matchParts(parts: List<String>, segs: List<String>): Map<String, String>? {
        val out = HashMap<String, String>()
        for ((i, p) in parts.withIndex()) {
            if (p.startsWith("{*")) {
                if (i >= segs.size) return null
                out[p.substring(2, p.length - 1)] = segs.subList(i, segs.size).joinToString("/")
                return out
            }
            if (i >= segs.size) return null
            if (p.startsWith("{")) out[p.substring(1, p.length - 1)] = segs[i]
            else if (!p.equals(segs[i], ignoreCase = true)) return null
        }
        return if (parts.size == segs.size) out else null
    }
}

/** One area of the backend (auth, vehicles, orders, ...) adds its routes to the router. */
internal interface Area {
    fun register(r: Router)
}
