// Stand-in for the app's rental backend: support ({damages} userproblems: problem groups, new
// requests, my requests, thread, comments, closing, ride evaluation), vehicle damage reports, the
// app review ({logs}) and the push token ({push}).
package standin.backend

import okhttp3.mockwebserver.MockResponse

internal class Support(private val b: StandInBackend) : Area {
    private val w get() = b.world

    private val bikeDamages = listOf("Saddle", "Lock", "BikeNumber", "Tire", "Pedals", "Chain", "Brake", "Other")
    private val scooterDamages = listOf("Stem", "Battery", "Brake", "SpeedThrottle", "FrontTire", "RearTire", "SensorBox",
        "KickStand", "Handlebar", "Lock", "DashBoard", "Cable", "RearFender", "Flashlight", "Deck")

    override fun register(r: Router) {
        r.get("damages/userproblems") {
            json(obj("problemGroups" to w.problemGroups.map { g ->
                obj("id" to g.str("id"), "description" to g.str("description"), "title" to g.str("title"),
                    "reasons" to g.objects("reasons").map { obj("id" to it.str("id"), "title" to it.str("title"), "description" to it.str("description")) })
            }))
        }
        r.post("damages/userproblems") { c -> create(c); empty() }
        r.get("damages/userproblems/my") { c -> mine(c) }
        r.get("damages/userproblems/my/{id}") { c -> json(appealJson(appeal(c))) }
        r.post("damages/userproblems/comment/{id}") { c ->
            val a = appeal(c)
            if (a.state == "Closed") throw apiError("AppealClosed", "Обращение ${format(a)} закрыто")
            val photos = c.json.strings("photos").mapNotNull { w.storeFile("appeals/${a.number}", it) }
            val text = c.json.str("comment")?.takeIf { it.isNotBlank() }
            if (text == null && photos.isEmpty()) throw apiError("EmptyComment", "Напишите комментарий или приложите фото")
            a.posts += Post(text, photos, b.now(), fromUser = true, operatorName = null)
            a.state = "Review"
            a.modified = b.now()
            json(obj("errors" to emptyList<Any>(), "succeeded" to true))
        }
        r.post("damages/userproblems/close/{id}") { c ->
            val a = appeal(c)
            a.state = "Closed"
            a.modified = b.now()
            json(obj("errors" to emptyList<Any>(), "succeeded" to true))
        }
        r.post("damages/userproblems/evaluation") { c -> review(c, "ride"); empty() }
        r.post("logs/Comment/evaluation") { c -> review(c, "app"); empty() }
        r.post("push/Fcm/token") { c ->
            c.user.pushToken = c.json.str("deviceToken") ?: throw apiError("InvalidToken", "Пустой токен")
            empty()
        }
        for (kind in Kind.values()) {
            val path = "damages/request/damagefor${kind.socket}"
            val types = if (kind == Kind.BIKE) bikeDamages else scooterDamages
            r.get(path) { c ->
                val v = b.vehicles.find(c.query("bikeIdentifier"), kind)
                val reported = w.damageReports.filter { it.vehicleId == v.id }.flatMap { it.types }.toSet()
                json(obj("entries" to types.map { obj("damageType" to it, "isEnable" to (it !in reported)) }))
            }
            r.post(path) { c ->
                val v = b.vehicles.find(c.json.str("bikeIdentifier"), kind)
                val chosen = c.json.strings("damageTypes").filter { it in types }
                if (chosen.isEmpty()) throw apiError("NoDamageTypes", "Укажите, что повреждено")
                val photos = c.json.strings("base64Photos").mapNotNull { w.storeFile("damages/${v.id}", it) }
                w.damageReports += DamageReport(c.user, v.id, chosen, c.json.str("comment").orEmpty(), photos, b.now())
                b.log("damage of ${v.id} reported by +${c.user.phone}: $chosen")
                empty()
            }
        }
    }

    private fun review(c: Call, what: String) {
        val stars = c.json.int("stars") ?: 0
        if (stars !in 1..5) throw apiError("InvalidStars", "Оценка — от 1 до 5 звёзд")
        w.reviews += c.json.deepCopy().apply { addProperty("about", what); addProperty("accountId", c.user.id) }
    }

    private fun create(c: Call) {
        val a = c.user
        val j = c.json
        val reasonIds = j.strings("reasonIds")
        val groups = w.problemGroups.filter { g -> g.objects("reasons").any { it.str("id") in reasonIds } }
        val reasons = w.problemGroups.flatMap { it.objects("reasons") }.filter { it.str("id") in reasonIds }.mapNotNull { it.str("title") }
        if (reasons.isEmpty() && j.str("comment").isNullOrBlank()) throw apiError("EmptyRequest", "Опишите проблему")
        val number = w.nextId()
        val location = j.child("location")?.let { LatLng.known(it.dbl("lat"), it.dbl("lng")) }
        val appeal = Appeal(number, a, j.str("transportIdentifier").orEmpty(), reasons, groups.firstOrNull()?.str("title"),
            j.str("comment").orEmpty(), j.strings("photos").mapNotNull { w.storeFile("appeals/$number", it) },
            w.storeFile("appeals/$number", j.str("audioComment")), location, b.now())
        w.appeals += appeal
        b.log("support request ${format(appeal)} from +${a.phone}")
    }

    private fun appeal(c: Call): Appeal {
        val id = c.param("id").toIntOrNull()
        return w.appeals.firstOrNull { it.number == id && it.account === c.user } ?: throw apiError("AppealNotFound", "Обращение не найдено", 404)
    }

    private fun format(a: Appeal) = "NVG-%06d".format(a.number)

    private fun lastVehicle(a: Appeal) = a.account.orders.lastOrNull()?.vehicle?.id

    private fun mine(c: Call): MockResponse {
        val page = maxOf(1, c.query("cPage")?.toIntOrNull() ?: 1)
        val all = w.appeals.filter { it.account === c.user }.sortedByDescending { it.created }
        // The app asks with no paging and lists what comes: without iOnPage, one page holds them all.
        val size = (c.query("iOnPage")?.toIntOrNull() ?: all.size).coerceAtLeast(1)
        val entries = all.drop((page - 1) * size).take(size).map { a ->
            obj("id" to a.number.toString(), "reasonDescriptions" to a.reasons, "transportIdentifier" to a.transportIdentifier,
                "photos" to a.photos, "comment" to a.comment, "audioComment" to a.audio, "location" to a.location?.json(),
                "modifyDateTimeUtc" to iso(a.modified), "isArchive" to (a.state == "Closed"), "operator" to null, "state" to a.state,
                "phoneNumber" to "+${a.account.phone}", "createDateTimeUtc" to iso(a.created), "requestNumberFormat" to format(a),
                "vendorId" to w.cityCode, "requestNumber" to a.number, "withoutPriority" to false)
        }
        return json(obj("defaultVendor" to w.cityCode, "totalPages" to (all.size + size - 1) / size, "totalItems" to all.size,
            "currentPage" to page, "itemsOnPage" to size, "entries" to entries, "errors" to emptyList<Any>(), "succeeded" to true))
    }

    private fun appealJson(a: Appeal) = obj(
        "id" to a.number.toString(), "reasonDescriptions" to a.reasons, "groupDescription" to a.group,
        "transportIdentifier" to a.transportIdentifier, "audioComment" to a.audio, "comment" to a.comment,
        "location" to a.location?.json(), "createDateTimeUtc" to iso(a.created), "modifyDateTimeUtc" to iso(a.modified),
        "isArchive" to (a.state == "Closed"), "operator" to null, "photos" to a.photos, "phoneNumber" to "+${a.account.phone}",
        "posts" to a.posts.map {
            obj("comment" to it.comment, "photos" to it.photos, "createDateTimeUtc" to iso(it.created),
                "direction" to if (it.fromUser) "Incoming" else "Outgoing", "operatorName" to it.operatorName, "operatorId" to null)
        },
        "requestNumber" to a.number, "requestNumberFormat" to format(a), "vendorId" to w.cityCode,
        "lastTransportIdentifier" to lastVehicle(a), "lastVendorId" to w.cityCode, "state" to a.state
    )
}
