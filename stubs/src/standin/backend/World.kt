// Stand-in for the app's rental backend: the world it serves (city, zones, vehicles, tariffs,
// content) read from stubs/data/world.json, the in-memory state built on it (accounts, rentals,
// cards, transactions, support requests, photos) and the geometry the answers are computed with.
package standin.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ---- geometry -----------------------------------------------------------------------------------

internal class LatLng(val lat: Double, val lng: Double) {
    fun json() = obj("lat" to lat, "lng" to lng)

    /** Great-circle distance in metres. */
    fun distanceTo(o: LatLng): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(o.lat - lat)
        val dLng = Math.toRadians(o.lng - lng)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(o.lat)) * sin(dLng / 2).pow(2)
        return 2 * r * asin(sqrt(a))
    }

    companion object {
        /** The app sends (0,0) or (-1,-1) when it has no fix. */
        fun known(lat: Double?, lng: Double?): LatLng? {
            if (lat == null || lng == null || lat.isNaN() || lng.isNaN()) return null
            if ((lat == 0.0 && lng == 0.0) || (lat == -1.0 && lng == -1.0)) return null
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
            return LatLng(lat, lng)
        }
    }
}

internal fun trackLength(track: List<LatLng>): Double = track.zipWithNext { a, b -> a.distanceTo(b) }.sum()

// ---- world data (from world.json) ---------------------------------------------------------------

internal class Model(
    val id: String, val name: String, val type: String, val imgUrl: String?, val rateId: String?,
    val needVerification: Boolean, val trialOrderingsCount: Int, val kcalPerKm: Double, val rangeKm: Double,
    val drainPerMinute: Double, val activeHours: Double, val passiveHours: Double,
    /** A ride whose charge falls below [lowBattery] gets a payment holiday of [paymentHolidayMinutes] to park. */
    val lowBattery: Double, val paymentHolidayMinutes: Int
) {
    val kind: Kind get() = if (type == "Scooter") Kind.SCOOTER else Kind.BIKE
}

/** Bikes and scooters differ in service, JSON keys, websocket and the error codes the app maps. */
internal enum class Kind(val socket: String, val stateKey: String, val notFound: String, val booked: String, val ordered: String,
                         val busy: String, val bluetoothOnly: String, val listKey: String) {
    BIKE("bike", "bikeState", "BikeNotFound", "BikeAlreadyBooked", "BikeAlreadyOrdered", "BikeBusy", "BikeAvailableOnlyViaBluetooth", "bikes"),
    SCOOTER("scooter", "scooterState", "ScooterNotFound", "ScooterAlreadyBooked", "ScooterAlreadyOrdered", "ScooterBusy", "AvailableViaBluetooth", "scooters")
}

internal class Rate(val id: String, val name: String, val debit: Double, val activation: Double, val periodMinute: Int, val insurance: Double)

internal class EndRule(val id: String, val name: String, val type: String, val value: Double, val percent: Int, val modelValues: Map<String, Double>) {
    fun valueFor(modelId: String): Double = modelValues[modelId] ?: value
}

internal class Zone(
    val id: String, val name: String, val type: String, val useZoneId: String?, val endRuleId: String?,
    val parkingForModels: List<String>, val polygon: List<LatLng>, val imgUrl: String?, val pinImgUrl: String?,
    val capacity: Int, val capacityThreshold: Int, val restricted: Boolean, val description: String?,
    val rates: Map<String, String>, var depositType: String
) {
    val isUse get() = type == "USE"

    /** Ray casting on lat/lng, good enough at city scale. */
    fun contains(p: LatLng): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if ((a.lat > p.lat) != (b.lat > p.lat) && p.lng < (b.lng - a.lng) * (p.lat - a.lat) / (b.lat - a.lat) + a.lng) inside = !inside
            j = i
        }
        return inside
    }

    fun allowsModel(modelId: String) = parkingForModels.isEmpty() || modelId in parkingForModels
}

internal class Vehicle(
    val id: String, val model: Model, var location: LatLng, var battery: Double, val lockDriver: String?,
    val lockType: String, val lockCode: String?, val bluetoothOnly: Boolean, val mac: String
) {
    var rental: Rental? = null
    var lockClosed = true
    /** Photos left by the last rider when finishing (paths under /photos/). */
    var lastPhotos: List<String> = emptyList()
    var drainedAt = 0L
    val kind get() = model.kind
}

internal class DepositPackage(val id: String, val name: String, val amount: Double, val maxRates: Int)
internal class BonusPacket(val id: String, val name: String, val cost: Double, val bonusCharge: Double)
internal class NewsItem(
    val id: Int, val title: String, val content: String, val img: String?, val important: Boolean, val showMethod: String,
    val active: Boolean, val published: Long, val activeFrom: Long, val activeTo: Long, val action: String?
)

internal class Settings(s: JsonObject) {
    val smsCodeLength = s.int("smsCodeLength") ?: 4
    val smsCodeTtlSeconds = s.int("smsCodeTtlSeconds") ?: 300
    val tokenLifetimeSeconds = s.int("tokenLifetimeSeconds") ?: 300
    val bookingMinutes = s.int("bookingMinutes") ?: 15
    val bookingsPerDay = s.int("bookingsPerDay") ?: 3
    val rateFreeSeconds = s.int("rateFreeSeconds") ?: 60
    val enrollBonusesOnlyAfterSeconds = s.int("enrollBonusesOnlyAfterSeconds") ?: 120
    val welcomeBonus = s.dbl("welcomeBonus") ?: 0.0
    val freeMaxRates = s.int("freeMaxRates") ?: 1
    val minBatteryToRent = s.dbl("minBatteryToRent") ?: 0.1
    val lockDelayMillis = (s.int("lockDelayMillis") ?: 1500).toLong()
    val waitingConfirmTimeoutSeconds = s.int("waitingConfirmTimeoutSeconds") ?: 120
    val tickSeconds = (s.int("tickSeconds") ?: 5).toLong()
    val autoApproveDocuments = s.bool("autoApproveDocuments") ?: true
    val confirmEmailBonus = s.dbl("confirmEmailBonus") ?: 0.0
    val cardCheckAmount = s.dbl("cardCheckAmount") ?: 1.0
    val cloudPaymentsPublicId = s.str("cloudPaymentsPublicId") ?: ""
    val depositAutoRefundDays = s.int("depositAutoRefundDays") ?: 14
    val bonusAccountLimit = s.int("bonusAccountLimit") ?: 0
    val blockedPhones = s.strings("blockedPhones").map { it.filter(Char::isDigit) }.toMutableSet()
}

// ---- state --------------------------------------------------------------------------------------

internal class Card(val id: String, val type: String, val holder: String, val number: String, val expDate: Long, val registered: Long) {
    fun json() = obj("cardType" to type, "cardHolder" to holder, "cardNumber" to number, "id" to id,
        "expDate" to iso(expDate), "registerDateTimeUtc" to iso(registered), "status" to "Active")
}

/** One row of Transactions/my; bonus rows have no invoiceType, card rows carry the card. */
internal class Txn(
    val id: String, val comment: String, val created: Long, val invoiceType: String?, val card: Card?,
    val debit: Double? = null, val credit: Double? = null, val bonuses: Double? = null, val debitBonus: Double? = null,
    val payedStatus: String = "Payed", val invoiceNumber: Int = 0
) {
    val hasReceipt get() = card != null
}

internal class PassportImage(val type: String, val path: String)

internal class Account(val id: String, val phone: String, val registered: Long) {
    var name: String? = null
    var surname: String? = null
    var patronymic = ""
    var email: String? = null
    var emailConfirmed = false
    var emailCode: String? = null
    var emailBonusGiven = false
    var birthDate: Long? = null
    var avatar: String? = null
    var status = "New"
    var agreedTerms = false
    val passportImages = mutableListOf<PassportImage>()
    var bonuses = 0.0
    var deposit = 0.0
    var depositPackageId: String? = null
    val cards = mutableListOf<Card>()
    val transactions = mutableListOf<Txn>()
    val usedPromoCodes = mutableSetOf<String>()
    var lastPurchase: Txn? = null
    var device: JsonObject? = null
    var pushToken: String? = null
    /** Bookings and orders under way. */
    val rentals = mutableListOf<Rental>()
    /** Finished orders, oldest first. */
    val orders = mutableListOf<Rental>()
    /** Finished rentals whose end no websocket has carried yet; GET activity hands them out once. */
    val undelivered = mutableListOf<Rental>()
    val bookingTimes = mutableListOf<Long>()
}

/** A booking that may become an order; ends with status NA. */
internal class Rental(val id: String, val account: Account, val vehicle: Vehicle, val previousPhotos: List<String>) {
    var status = "Booking"
    var bookedAt: Long? = null
    var startedAt: Long? = null
    var endedAt: Long? = null
    var rate: Rate? = null
    var withInsurance = false
    var viaBluetooth = false
    var startLocation: LatLng = vehicle.location
    val track = mutableListOf<LatLng>()
    var waitingNotConfirmed = false
    var waitingSince: Long? = null
    /** When the ride's low charge started its payment holiday. */
    var holidaySince: Long? = null
    /** When the lock was told to open (status Ordering). */
    var openingSince = 0L
    var customerLocation: LatLng? = null
    var endZones: List<String> = emptyList()
    var endZoneName = ""
    var photos: List<String> = emptyList()
    var lastPushedPrice = -1.0
    var lastPushedPercent = -1
    // settlement
    var price = 0.0
    var penalty = 0.0
    var bonusEnrolled = 0.0
    var bonusWithdrawn = 0.0
    var personalWithdrawn = 0.0
    val isOrder get() = startedAt != null
    val insuranceNum get() = if (withInsurance) "NVG-INS-$id" else ""
}

internal class Post(val comment: String?, val photos: List<String>, val created: Long, val fromUser: Boolean, val operatorName: String?)

internal class Appeal(
    val number: Int, val account: Account, val transportIdentifier: String, val reasons: List<String>, val group: String?,
    val comment: String, val photos: List<String>, val audio: String?, val location: LatLng?, val created: Long
) {
    var modified = created
    var state = "New"
    val posts = mutableListOf<Post>()
}

internal class DamageReport(val account: Account, val vehicleId: String, val types: List<String>, val comment: String, val photos: List<String>, val created: Long)

// ---- the world ----------------------------------------------------------------------------------

internal class World(root: JsonObject, loadedAt: Long) {
    private val city = root.child("city") ?: JsonObject()
    val cityName = city.str("name") ?: "Город"
    val cityCode = city.str("code") ?: "city"
    val culture = city.str("culture") ?: "ru-RU"
    val supportEmail = city.str("supportEmail")
    val instagram = city.str("instagram")
    val center = city.child("center")?.let { LatLng(it.dbl("lat") ?: 0.0, it.dbl("lng") ?: 0.0) } ?: LatLng(0.0, 0.0)
    val settings = Settings(root.child("settings") ?: JsonObject())

    val models: Map<String, Model> = root.objects("models").map {
        Model(it.str("id")!!, it.str("name") ?: "", it.str("type") ?: "FreeFloat", it.str("imgUrl"), it.str("rateId"),
            it.bool("needVerification") ?: false, it.int("trialOrderingsCount") ?: 0, it.dbl("kcalPerKm") ?: 0.0,
            it.dbl("rangeKm") ?: 0.0, it.dbl("drainPerMinute") ?: 0.0, it.dbl("activeHours") ?: 0.0, it.dbl("passiveHours") ?: 0.0,
            it.dbl("lowBattery") ?: 0.0, it.int("paymentHolidayMinutes") ?: 0)
    }.associateBy { it.id }

    val rates: Map<String, Rate> = root.objects("rates").map {
        Rate(it.str("id")!!, it.str("name") ?: "", it.dbl("debit") ?: 0.0, it.dbl("activationCost") ?: 0.0,
            it.int("periodMinute") ?: 1, it.dbl("insuranceCost") ?: 0.0)
    }.associateBy { it.id }

    val endRules: Map<String, EndRule> = root.objects("endRules").map { r ->
        EndRule(r.str("id")!!, r.str("name") ?: "", r.str("type") ?: "Withdraw", r.dbl("value") ?: 0.0, r.int("percent") ?: 0,
            r.objects("modelRules").associate { it.str("modelId")!! to (it.dbl("value") ?: 0.0) })
    }.associateBy { it.id }

    val zones: List<Zone> = root.objects("zones").map { z ->
        Zone(z.str("id")!!, z.str("name") ?: "", z.str("type") ?: "USE", z.str("useZoneId"), z.str("endRule"),
            z.strings("parkingForModels"),
            z.items("coordinates").map { val a = it.asJsonArray; LatLng(a[0].asDouble, a[1].asDouble) },
            z.str("imgUrl"), z.str("pinImgUrl"), z.int("capacity") ?: 0, z.int("capacityThreshold") ?: 0,
            z.bool("restricted") ?: false, z.str("description"),
            z.child("rates")?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap(),
            z.str("depositType") ?: "Free")
    }

    val vehicles: Map<String, Vehicle> = root.objects("vehicles").map { v ->
        val id = v.str("id")!!
        Vehicle(id, models.getValue(v.str("modelId")!!), LatLng(v.dbl("lat")!!, v.dbl("lng")!!), v.dbl("battery") ?: 1.0,
            v.str("lockDriver"), v.str("lockType") ?: "None", v.str("lockCode"), v.bool("bluetoothOnly") ?: false,
            v.str("mac") ?: derivedMac(id))
    }.associateBy { it.id }

    val depositPackages = root.objects("depositPackages").map {
        DepositPackage(it.str("id")!!, it.str("name") ?: "", it.dbl("amount") ?: 0.0, it.int("maxRates") ?: 1)
    }.sortedBy { it.amount }

    val bonusPackets = root.objects("bonusPackets").map {
        BonusPacket(it.str("id")!!, it.str("name") ?: "", it.dbl("cost") ?: 0.0, it.dbl("bonusCharge") ?: 0.0)
    }

    val promoCodes: Map<String, Double> = root.objects("promoCodes").associate { it.str("code")!!.uppercase() to (it.dbl("bonus") ?: 0.0) }
    val problemGroups: List<JsonObject> = root.objects("problemGroups")
    val faq: List<JsonObject> = root.objects("faq")

    val news: List<NewsItem> = root.objects("news").map {
        val day = 24 * 3600 * 1000L
        NewsItem(it.int("id") ?: 0, it.str("title") ?: "", it.str("content") ?: "", it.str("img"), it.bool("important") ?: false,
            it.str("showMethod") ?: "Once", it.bool("active") ?: true, loadedAt - (it.int("publishedDaysAgo") ?: 0) * day,
            loadedAt + (it.int("activeFromDays") ?: -1) * day, loadedAt + (it.int("activeToDays") ?: 30) * day, it.str("action"))
    }

    /** The data moment the world was created: for "created"/"modified" stamps of world objects. */
    val createdAt = loadedAt

    // state
    val accounts = LinkedHashMap<String, Account>()
    val appeals = mutableListOf<Appeal>()
    val damageReports = mutableListOf<DamageReport>()
    val reviews = mutableListOf<JsonObject>()
    /** Files served under /photos/: path → (bytes, content type). */
    val photos = HashMap<String, Pair<ByteArray, String>>()
    private var counter = 1000

    fun nextId(): Int = ++counter

    init {
        val seeded = root.strings("photos") + models.values.mapNotNull { it.imgUrl } +
            zones.flatMap { listOfNotNull(it.imgUrl, it.pinImgUrl) } + news.mapNotNull { it.img }
        seeded.forEach { photos[it.trimStart('/')] = placeholderPng(it) to "image/png" }
    }

    fun accountByPhone(phone: String) = accounts.values.firstOrNull { it.phone == phone }
    fun rule(id: String?) = id?.let { endRules[it] }
    fun useZonesAt(p: LatLng) = zones.filter { it.isUse && it.contains(p) }
    fun endZonesAt(p: LatLng) = zones.filter { !it.isUse && it.contains(p) }
    fun parkingsAt(p: LatLng, model: Model) = endZonesAt(p).filter { !it.restricted && it.allowsModel(model.id) }

    /** The tariff of a model in the use zone it stands in; the model's own rate otherwise. */
    fun rateFor(v: Vehicle): Rate? {
        val zoneRate = useZonesAt(v.location).firstNotNullOfOrNull { it.rates[v.model.id] }
        return (zoneRate ?: v.model.rateId)?.let { rates[it] }
    }

    /**
     * Stores an uploaded base64 file under /photos/[dir]/...; returns its relative path, or null when
     * the text is not base64 (the app sends "noPhoto" when it has none).
     */
    fun storeFile(dir: String, base64: String?): String? {
        if (base64.isNullOrBlank()) return null
        val data = try {
            java.util.Base64.getMimeDecoder().decode(base64.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (data.size < 4) return null
        val (ext, type) = when {
            data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "jpg" to "image/jpeg"
            data[0] == 0x89.toByte() && data[1] == 'P'.code.toByte() -> "png" to "image/png"
            data.size > 8 && String(data, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "m4a" to "audio/mp4"
            else -> "bin" to "application/octet-stream"
        }
        val path = "$dir/${nextId()}.$ext"
        photos[path] = data to type
        return path
    }

    companion object {
        fun load(file: File, now: Long): World {
            require(file.isFile) { "stand-in world data not found: ${file.absolutePath} (set -Dstandin.data=...)" }
            return World(JsonParser.parseString(file.readText()).asJsonObject, now)
        }

        fun derivedMac(id: String): String =
            hashBytes("mac:$id").take(6).joinToString(":") { String.format("%02X", it.toInt() and 0xFF) }
    }
}

internal fun hashBytes(s: String): ByteArray = java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

/** A positive Int derived from [s]; used for bluetooth token hashes. */
internal fun hashInt(s: String): Int = java.nio.ByteBuffer.wrap(hashBytes(s)).int and Int.MAX_VALUE

/** A 48×48 solid-colour PNG, its colour derived from [seed]; served for the seeded image names. */
internal fun placeholderPng(seed: String): ByteArray {
    val size = 48
    val h = hashBytes(seed)
    val raw = ByteArrayOutputStream()
    repeat(size) {
        raw.write(0)
        repeat(size) { raw.write(h[0].toInt()); raw.write(h[1].toInt()); raw.write(h[2].toInt()) }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val z = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
    val out = ByteArrayOutputStream()
    val d = DataOutputStream(out)
    d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        d.writeInt(data.size)
        val td = type.toByteArray() + data
        d.write(td)
        d.writeInt(CRC32().apply { update(td) }.value.toInt())
    }
    val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }
    chunk("IHDR", ihdr.toByteArray())
    chunk("IDAT", z.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
