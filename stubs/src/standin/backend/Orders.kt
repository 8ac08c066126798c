// Stand-in for the app's rental backend: bookings and orders of bikes ({orders}) and scooters
// ({scooter}). A rental goes Booking → Ordering (lock opening) → Ordered ⇄ Waiting → NA; elapsed
// time, distance (from the vehicle's track) and price (from the tariff) are computed as it goes.
// Every change is pushed on the websockets as `activity` frames, the running price as
// `activity.withdrawn`, the battery as `activity.charge`, moves as `activity.location`. A ride whose
// charge falls below its model's low mark gets a payment holiday, pushed in an `activity` frame.
package standin.backend

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal class Orders(private val b: StandInBackend) : Area {
    private val w get() = b.world
    private val s get() = w.settings

    override fun register(r: Router) {
        r.get("orders/activity") { c -> activities(c.user) }
        r.get("orders/orders/my") { c -> history(c) }
        r.get("orders/orders/myinsurance/{orderId}") { c -> insurancePdf(c) }
        r.get("ws/bike", Access.PUBLIC) { c -> socket(c, Kind.BIKE) }
        r.get("ws/scooter", Access.PUBLIC) { c -> socket(c, Kind.SCOOTER) }

        for (kind in Kind.values()) {
            val svc = if (kind == Kind.BIKE) "orders" else "scooter"
            r.post("$svc/bookings/make") { c ->
                val v = vehicleOf(c, kind)
                book(c.user, v)
                if (kind == Kind.BIKE) json(makeResponse(v, c.json.location(), null)) else empty()
            }
            r.post("$svc/bookings/cancel") { c -> cancel(c.user, vehicleOf(c, kind)); empty() }
            r.post("$svc/orders/make") { c ->
                val answer = start(c, kind)
                if (kind == Kind.BIKE || c.json.has("bluetoothToken")) json(answer) else empty()
            }
        }
        r.post("orders/bookings/beep") { c -> beep(c.user, vehicleOf(c, Kind.BIKE)); empty() }
        r.post("orders/orders/repeatopening") { c -> repeatOpening(own(c, Kind.BIKE)); empty() }
        r.post("orders/orders/confirmwaiting") { c -> pause(own(c, Kind.BIKE), c.json.location()); empty() }
        r.post("orders/orders/resumeactivity") { c -> resume(own(c, Kind.BIKE), c.json.location()); empty() }
        r.post("orders/orders/confirmendorder") { c -> finish(own(c, Kind.BIKE), c.json); empty() }
        r.post("scooter/orders/wait") { c -> pause(own(c, Kind.SCOOTER), c.json.location()); empty() }
        r.post("scooter/orders/continue") { c -> resume(own(c, Kind.SCOOTER), c.json.location()); empty() }
        r.post("scooter/orders/end") { c -> finish(own(c, Kind.SCOOTER), c.json); empty() }
    }

    private fun vehicleOf(c: Call, kind: Kind): Vehicle =
        b.vehicles.find(c.json.str(if (kind == Kind.BIKE) "bikeIdentifier" else "scooterIdentifier"), kind)

    /** The caller's rental of the vehicle named in the body. */
    private fun own(c: Call, kind: Kind): Rental {
        val v = vehicleOf(c, kind)
        return v.rental?.takeIf { it.account === c.user } ?: throw apiError("OrderNotFound", "У вас нет аренды ${v.id}")
    }

    // ---- rules ----------------------------------------------------------------------------------

    fun bookingsLeft(a: Account): Int {
        val dayAgo = b.now() - 24 * 3600 * 1000L
        return max(0, s.bookingsPerDay - a.bookingTimes.count { it > dayAgo })
    }

    /** How many vehicles one may hold at once: set by the deposit package, else the free limit. */
    fun maxRates(a: Account): Int =
        w.depositPackages.firstOrNull { it.id == a.depositPackageId && a.deposit > 0 }?.maxRates ?: s.freeMaxRates

    private fun checkCanRent(a: Account, v: Vehicle, forBooking: Boolean) {
        val kind = v.kind
        val held = v.rental
        if (held != null && held.account !== a) {
            throw apiError(if (held.isOrder) kind.ordered else kind.booked, "Транспорт ${v.id} уже занят другим пользователем")
        }
        if (held == null && !b.vehicles.isFree(v)) throw apiError(kind.busy, "Транспорт ${v.id} сейчас недоступен: низкий заряд")
        if (a.bonuses < 0) throw apiError("DebtFound", "Погасите задолженность ${rub(-a.bonuses)}, чтобы продолжить")
        val m = v.model
        if (m.needVerification && a.status != "Approved" && a.orders.count { it.vehicle.model.id == m.id } >= m.trialOrderingsCount) {
            throw apiError("ErrorVerification", "Для аренды «${m.name}» пройдите верификацию")
        }
        val zone = w.useZonesAt(v.location).firstOrNull() ?: throw apiError("VehicleOutOfZone", "Транспорт ${v.id} вне зоны пользования")
        val needsDeposit = zone.depositType == "ForAll" || (zone.depositType == "VerifiedFree" && a.status != "Approved")
        if (needsDeposit && a.deposit <= 0) {
            // a booking is refused with the code the app looks for in the message
            if (forBooking) throw apiError("DepositNotEnough", "DepositNotEnough: для брони в зоне «${zone.name}» нужен депозит")
            throw apiError("ErrorRateMaxLimit", "Для аренды в зоне «${zone.name}» нужен депозит", 400, "nearDepositPackage" to w.depositPackages.firstOrNull()?.id)
        }
        val others = a.rentals.count { it.vehicle !== v }
        val limit = maxRates(a)
        if (others >= limit) {
            throw apiError("ErrorRateMaxLimit", "Одновременно можно арендовать не больше $limit ед. транспорта", 400,
                "nearDepositPackage" to w.depositPackages.firstOrNull { it.maxRates > others }?.id)
        }
        if (forBooking && bookingsLeft(a) <= 0) throw apiError("BookingLimitReached", "Лимит бронирований на сегодня исчерпан")
    }

    fun priceAt(r: Rental, at: Long): Double {
        val start = r.startedAt ?: return 0.0
        val rate = r.rate ?: return 0.0
        val secs = (at - start) / 1000.0
        if (secs <= s.rateFreeSeconds) return 0.0
        val periods = max(1.0, ceil(secs / (rate.periodMinute * 60.0)))
        return round2(rate.activation + periods * rate.debit + if (r.withInsurance) rate.insurance else 0.0)
    }

    private fun total(r: Rental): Double = if (r.status == "NA") r.bonusWithdrawn + r.personalWithdrawn else priceAt(r, b.now())

    // ---- bookings -------------------------------------------------------------------------------

    private fun book(a: Account, v: Vehicle): Rental {
        v.rental?.takeIf { it.account === a }?.let {
            if (it.isOrder) throw apiError(v.kind.ordered, "Вы уже арендуете ${v.id}")
            return it
        }
        checkCanRent(a, v, forBooking = true)
        val r = Rental(w.nextId().toString(), a, v, v.lastPhotos)
        r.bookedAt = b.now()
        v.rental = r
        a.rentals += r
        a.bookingTimes += r.bookedAt!!
        push(r)
        b.vehicles.broadcastState(v)
        return r
    }

    private fun cancel(a: Account, v: Vehicle) {
        val r = v.rental?.takeIf { it.account === a && !it.isOrder } ?: throw apiError("BookingNotFound", "Бронь ${v.id} не найдена")
        endBooking(r)
    }

    private fun endBooking(r: Rental) {
        r.status = "NA"
        r.vehicle.rental = null
        r.account.rentals.remove(r)
        push(r)
        b.vehicles.broadcastState(r.vehicle)
    }

    private fun beep(a: Account, v: Vehicle) {
        if (v.rental?.account !== a) throw apiError("BookingNotFound", "Сигнал можно подать только своему транспорту")
        b.log("beep! ${v.id} sounds its horn")
    }

    private fun makeResponse(v: Vehicle, at: LatLng?, hash: Int?) = obj(
        "bike" to v.id, "bikeLocation" to v.location.json(),
        "distanceToOpportunityInMeters" to (at?.distanceTo(v.location)?.toInt() ?: 0), "bluetoothTokenHash" to hash
    )

    // ---- orders ---------------------------------------------------------------------------------

    private fun start(c: Call, kind: Kind): Map<String, Any?> {
        val a = c.user
        val j = c.json
        val v = vehicleOf(c, kind)
        val held = v.rental
        if (held != null && held.account === a && held.isOrder) throw apiError(kind.ordered, "Вы уже арендуете ${v.id}")
        checkCanRent(a, v, forBooking = false)
        val token = j.int("bluetoothToken")
        val hash = b.locks.tokenHash(v)
        if (v.bluetoothOnly && token == null) {
            throw apiError(kind.bluetoothOnly, "${v.id} открывается только по Bluetooth", 400, "lockDriver" to v.lockDriver, "bluetoothTokenHash" to hash)
        }
        val rate = w.rateFor(v) ?: throw apiError("RateNotFound", "Для ${v.id} нет тарифа")
        val r = held ?: Rental(w.nextId().toString(), a, v, v.lastPhotos).also { v.rental = it; a.rentals += it }
        r.rate = rate
        r.startedAt = b.now()
        r.withInsurance = j.bool("withInsurance") ?: false
        r.viaBluetooth = token != null
        r.startLocation = v.location
        r.track.clear()
        r.track += v.location
        r.status = "Ordering"
        push(r)
        if (held == null) b.vehicles.broadcastState(v)
        openLock(r)
        return makeResponse(v, j.location(), if (token != null) hash else null)
    }

    /** The lock reports "open" a moment after the command, as a real one does. */
    private fun openLock(r: Rental) {
        r.openingSince = b.now()
        b.later(s.lockDelayMillis) {
            if (r.status == "Ordering" && r.vehicle.rental === r) lockChanged(r.vehicle, closed = false)
        }
    }

    private fun pause(r: Rental, at: LatLng?) {
        when {
            r.status == "Ordered" || (r.status == "Waiting" && r.waitingNotConfirmed) -> {
                drain(r)
                at?.let { vehicleMoved(r.vehicle, it) }
                r.status = "Waiting"
                r.waitingNotConfirmed = false
                r.waitingSince = r.waitingSince ?: b.now()
                r.vehicle.lockClosed = true
                push(r)
            }
            r.status == "Waiting" -> {}
            else -> throw apiError("OrderNotRunning", "Поставить на паузу можно только начатую поездку")
        }
    }

    private fun resume(r: Rental, at: LatLng?) {
        if (r.status != "Waiting") throw apiError("OrderNotPaused", "Поездка ${r.vehicle.id} не на паузе")
        at?.let { vehicleMoved(r.vehicle, it) }
        r.status = "Ordering"
        r.waitingNotConfirmed = false
        r.waitingSince = null
        push(r)
        openLock(r)
    }

    private fun repeatOpening(r: Rental) {
        when (r.status) {
            "Waiting" -> resume(r, null)
            "Ordering", "Ordered" -> {
                b.log("re-opening the lock of ${r.vehicle.id}")
                push(r)
            }
            else -> throw apiError("OrderNotRunning", "Нет начатой поездки на ${r.vehicle.id}")
        }
    }

    /** A lock reported open or closed (after a command, or by the BLE status posts). */
    fun lockChanged(v: Vehicle, closed: Boolean) {
        v.lockClosed = closed
        val r = v.rental ?: return
        if (!closed && r.status in listOf("Ordering", "Waiting")) {
            r.status = "Ordered"
            r.waitingNotConfirmed = false
            r.waitingSince = null
            v.drainedAt = b.now()
            push(r)
        } else if (closed && r.status == "Ordered") {
            drain(r)
            r.status = "Waiting"
            // a bike's lock closed by hand leaves the rider to choose pause or finish; a Ninebot
            // scooter locks only on the app's command, so its closing is the pause itself
            r.waitingNotConfirmed = v.lockDriver != "driver.scooter.ninebot.api"
            r.waitingSince = b.now()
            push(r)
        }
    }

    private fun finish(r: Rental, j: JsonObject) {
        val v = r.vehicle
        val a = r.account
        if (!r.isOrder || r.status == "NA") throw apiError("OrderNotRunning", "Нет начатой поездки на ${v.id}")
        drain(r)
        val phone = j.location()
        phone?.let { vehicleMoved(v, it, announce = false) } // the rider stands by the vehicle
        val p = v.location
        if (w.useZonesAt(p).isEmpty()) throw apiError("OutOfUseZone", "Завершить аренду можно только в зоне пользования")
        val ends = w.endZonesAt(p)
        if (ends.any { it.restricted }) throw apiError("RestrictedZone", "Здесь нельзя оставлять транспорт: ${ends.first { it.restricted }.name}")
        val parking = ends.firstOrNull { it.allowsModel(v.model.id) }
            ?: throw apiError("OutOfEndZone", "Оставьте транспорт в зоне завершения аренды")
        r.endedAt = b.now()
        r.photos = j.objects("photos").mapNotNull { w.storeFile("orders/${r.id}", it.str("imgDataBase64")) }
        if (r.photos.isNotEmpty()) v.lastPhotos = r.photos
        r.customerLocation = phone ?: p
        r.endZones = ends.map { it.id }
        r.endZoneName = parking.name
        settle(r, parking)
        r.status = "NA"
        r.waitingNotConfirmed = false
        r.holidaySince = null
        v.rental = null
        v.lockClosed = true
        a.rentals.remove(r)
        a.orders += r
        if (!push(r)) a.undelivered += r
        b.vehicles.broadcastState(v)
        b.log("order ${r.id} on ${v.id} finished: ${rub(r.bonusWithdrawn + r.personalWithdrawn)} (bonuses ${rub(r.bonusWithdrawn)}, card ${rub(r.personalWithdrawn)})")
    }

    /** Bonuses pay first; the rest goes to the card, and what the card does not pay becomes a debt. */
    private fun settle(r: Rental, parking: Zone) {
        val a = r.account
        val v = r.vehicle
        val elapsed = (r.endedAt!! - r.startedAt!!) / 1000
        r.price = priceAt(r, r.endedAt!!)
        val rule = w.rule(parking.endRuleId)
        val ruleValue = rule?.valueFor(v.model.id) ?: 0.0
        r.penalty = if (rule?.type == "Withdraw") ruleValue else 0.0
        r.bonusEnrolled = if (rule?.type == "Enroll" && elapsed >= s.enrollBonusesOnlyAfterSeconds) ruleValue else 0.0
        val sum = round2(r.price + r.penalty)
        val fromBonuses = min(sum, max(a.bonuses, 0.0))
        var personal = round2(sum - fromBonuses)
        val card = a.cards.firstOrNull()
        if (personal > 0 && (card == null || !b.wallet.charge(a, ChargePurpose.Ride, personal, card, "Поездка ${r.id} на ${v.id}"))) personal = 0.0
        r.personalWithdrawn = personal
        r.bonusWithdrawn = round2(sum - personal)
        a.bonuses = round2(a.bonuses - r.bonusWithdrawn)
        val comment = "Поездка на ${v.id}"
        if (r.bonusWithdrawn > 0) a.transactions += Txn(w.nextId().toString(), comment, r.endedAt!!, null, null, debitBonus = r.bonusWithdrawn)
        if (personal > 0) a.transactions += Txn(w.nextId().toString(), comment, r.endedAt!!, "Ride", card, debit = personal, invoiceNumber = w.nextId())
        if (r.bonusEnrolled > 0) b.wallet.creditBonuses(a, r.bonusEnrolled, "Бонусы за парковку «${parking.name}»")
    }

    // ---- movement, battery, ticker --------------------------------------------------------------

    fun vehicleMoved(v: Vehicle, p: LatLng, announce: Boolean = true) {
        v.location = p
        val r = v.rental
        if (r != null && r.isOrder && r.status != "NA") {
            if ((r.track.lastOrNull()?.distanceTo(p) ?: 1.0) > 0.5) r.track += p
            if (announce) {
                b.hub.send(r.account.id, v.kind, "activity.location", obj("bikeIdentifier" to v.id, "location" to p.json(),
                    "useZones" to w.useZonesAt(p).map { it.id }, "endZones" to w.endZonesAt(p).map { it.id }))
            }
        } else if (r == null && announce) b.vehicles.broadcastState(v)
    }

    private fun drain(r: Rental) {
        val v = r.vehicle
        val now = b.now()
        if (r.status == "Ordered" && v.drainedAt > 0) {
            v.battery = max(0.0, v.battery - v.model.drainPerMinute * (now - v.drainedAt) / 60_000.0)
        }
        v.drainedAt = now
    }

    /** Runs every few seconds: bookings expire, unconfirmed waits time out, price and battery are pushed. */
    fun tick() {
        val now = b.now()
        for (a in w.accounts.values) for (r in a.rentals.toList()) {
            val v = r.vehicle
            when (r.status) {
                "Booking" -> if (now > r.bookedAt!! + s.bookingMinutes * 60_000L) {
                    b.log("booking of ${v.id} by +${a.phone} expired")
                    endBooking(r)
                    continue
                }
                "Waiting" -> if (r.waitingNotConfirmed && now > r.waitingSince!! + s.waitingConfirmTimeoutSeconds * 1000L) {
                    r.waitingNotConfirmed = false
                    push(r)
                }
                "Ordering" -> if (now - r.openingSince >= s.lockDelayMillis) lockChanged(v, closed = false)
                "Ordered" -> {
                    drain(r)
                    if (r.holidaySince == null && v.battery < v.model.lowBattery) {
                        r.holidaySince = now // low charge: the rider gets a payment holiday to park
                        push(r)
                    }
                }
            }
            if (!r.isOrder) continue
            val price = priceAt(r, now)
            if (price != r.lastPushedPrice) {
                r.lastPushedPrice = price
                b.hub.send(a.id, v.kind, "activity.withdrawn", obj("bikeIdentifier" to v.id, "bonusWithdrawn" to price, "bonusWithdrawnMoney" to money(price)))
            }
            val percent = (v.battery * 100).toInt()
            if (percent != r.lastPushedPercent) {
                r.lastPushedPercent = percent
                b.hub.send(a.id, v.kind, "activity.charge", obj("bikeIdentifier" to v.id, "charge" to b.vehicles.chargeJson(v)))
            }
        }
    }

    // ---- JSON -----------------------------------------------------------------------------------

    /** Sends the rental's state on its websocket; false when the account has none open. */
    private fun push(r: Rental): Boolean = b.hub.send(r.account.id, r.vehicle.kind, "activity", activityJson(r))

    private fun statistics(r: Rental, at: Long): Map<String, Any?> {
        val distance = trackLength(r.track)
        return obj(
            "distance" to round2(distance), "kcal" to round2(distance / 1000 * r.vehicle.model.kcalPerKm),
            "elapsedSeconds" to (r.startedAt?.let { (at - it) / 1000.0 } ?: 0.0), "tripCount" to if (r.isOrder) 1 else 0
        )
    }

    private fun alarms(r: Rental): List<String> {
        if (!r.isOrder || r.status == "NA") return emptyList()
        val a = r.account
        return listOfNotNull(
            "Zone".takeIf { w.useZonesAt(r.vehicle.location).isEmpty() },
            "Payment".takeIf { a.cards.isEmpty() && a.bonuses < priceAt(r, b.now()) }
        )
    }

    fun activityJson(r: Rental): Map<String, Any?> {
        val v = r.vehicle
        val now = b.now()
        val at = r.endedAt ?: now
        val price = total(r)
        return obj(
            "status" to r.status, "bookingsLeft" to bookingsLeft(r.account), "allowableBookingTimeMinutes" to s.bookingMinutes,
            "transportIdentifier" to v.id, "bookingsTime" to r.bookedAt?.let(::iso),
            "orderingStartDateTime" to r.startedAt?.let(::iso),
            "absoluteOrderingStartDateTime" to r.startedAt?.let { obj("utcValue" to iso(it), "differenceFromNowSeconds" to ((now - it) / 1000).toInt()) },
            "statistics" to statistics(r, at),
            "waitingNotConfirmed" to r.waitingNotConfirmed,
            "waitingNotConfirmedFrom" to r.waitingSince?.takeIf { r.waitingNotConfirmed }?.let(::iso),
            "waitingNotConfirmedTimeoutSeconds" to s.waitingConfirmTimeoutSeconds,
            "location" to v.location.json(), "bikeModelId" to v.model.id, "allowableBookingCountPerDay" to s.bookingsPerDay,
            "bonusWithdrawn" to price, "bonusWithdrawnMoney" to money(price), "charge" to b.vehicles.chargeJson(v),
            "order" to if (r.isOrder) orderJson(r) else null,
            "closeLockUseZones" to emptyList<String>(), "closeLockEndZones" to emptyList<String>(),
            "orderingTimeSeconds" to (r.startedAt?.let { ((at - it) / 1000).toInt() } ?: 0),
            "lockCode" to v.lockCode, "useZones" to w.useZonesAt(v.location).map { it.id },
            "endZones" to w.endZonesAt(v.location).map { it.id }, "photos" to r.previousPhotos,
            "paymentHolidayStartDateTime" to r.holidaySince?.let(::iso),
            "absolutePaymentHolidayStartDateTime" to r.holidaySince?.let { obj("utcValue" to iso(it), "differenceFromNowSeconds" to ((now - it) / 1000).toInt()) },
            "paymentHolidayMinutes" to r.holidaySince?.let { v.model.paymentHolidayMinutes },
            "lockDriver" to v.lockDriver, "lockType" to v.lockType, "useTransportLockCode" to (v.lockType == "Code"),
            "alarms" to alarms(r)
        )
    }

    /** The Order JSON, with the app's keys that end in a space ("accountPhoneNumber "). */
    fun orderJson(r: Rental): Map<String, Any?> {
        val v = r.vehicle
        val done = r.status == "NA"
        val end = r.endedAt ?: b.now()
        val sum = total(r)
        val fromBonuses = if (done) r.bonusWithdrawn else sum
        return obj(
            "id" to r.id, "accountId" to r.account.id, "accountPhoneNumber " to "+${r.account.phone}", "bikeIdentifier" to v.id,
            "startDateTimeUtc" to iso(r.startedAt!!), "endDateTimeUtc" to iso(end), "startBikeLocation" to r.startLocation.json(),
            "track" to r.track.map { it.json() }, "statistics" to statistics(r, end),
            "bonusWithdrawn" to fromBonuses, "personalWithdrawn" to r.personalWithdrawn, "bonusEnrolled" to r.bonusEnrolled,
            "customerLocation" to (r.customerLocation ?: v.location).json(), "customerAddress" to r.endZoneName,
            "totalPaymentHolidaySeconds" to 0, "insideEndZones" to if (done) r.endZones else w.endZonesAt(v.location).map { it.id },
            "personalWithdrawnMoney" to money(r.personalWithdrawn), "personalForgiveMoney" to money(0.0),
            "bonusWithdrawnMoney" to money(fromBonuses), "bonusEnrolledMoney" to money(r.bonusEnrolled), "summaryWithdrawn" to money(sum),
            "insurance" to if (r.withInsurance) money(r.rate?.insurance ?: 0.0) else null,
            "withInsurance" to r.withInsurance, "insuranceNum" to r.insuranceNum
        )
    }

    // ---- endpoints that read ------------------------------------------------------------------

    private fun activities(a: Account): MockResponse {
        val list = a.rentals.map(::activityJson) + a.undelivered.map(::activityJson)
        a.undelivered.clear()
        return json(obj("activities" to list, "isSocket" to false, "bookingsLeft" to bookingsLeft(a), "allowableBookingCountPerDay" to s.bookingsPerDay))
    }

    private fun history(c: Call): MockResponse {
        val a = c.user
        val page = max(1, c.query("cPage")?.toIntOrNull() ?: 1)
        val size = (c.query("iOnPage")?.toIntOrNull() ?: 6).coerceAtLeast(1)
        val sorted = a.orders.sortedBy { it.startedAt }.let { if (c.query("order")?.endsWith(":asc", true) == true) it else it.reversed() }
        val entries = sorted.drop((page - 1) * size).take(size).map(::orderJson)
        return json(obj("totalPages" to (sorted.size + size - 1) / size, "totalItems" to sorted.size, "currentPage" to page,
            "itemsOnPage" to size, "entries" to entries))
    }

    private fun insurancePdf(c: Call): MockResponse {
        val id = c.param("orderId")
        val r = (c.user.orders + c.user.rentals).firstOrNull { it.id == id && it.isOrder }
            ?: throw apiError("OrderNotFound", "Поездка $id не найдена", 404)
        if (!r.withInsurance) throw apiError("InsuranceNotFound", "Поездка $id без страховки", 404)
        val lines = listOf("Insurance policy ${r.insuranceNum}", "Order ${r.id}, vehicle ${r.vehicle.id}",
            "Insured from ${iso(r.startedAt!!)}", "Premium ${r.rate?.insurance ?: 0.0} RUB", "Issued by the stand-in backend")
        return bytes(pdf(lines), "application/pdf")
    }

    private fun socket(c: Call, kind: Kind): MockResponse {
        val a = b.auth.userOf(c.query("authtoken")) ?: throw unauthorized("authtoken is not a valid user token")
        return b.hub.upgrade(a.id, kind)
    }
}

/** A one-page PDF with [lines] of ASCII text. */
internal fun pdf(lines: List<String>): ByteArray {
    val text = lines.withIndex().joinToString("\n") { (i, l) ->
        "BT /F1 12 Tf 72 ${760 - i * 20} Td (${l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
    }
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
