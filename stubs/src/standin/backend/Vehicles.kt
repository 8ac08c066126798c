// Stand-in for the app's rental backend: vehicles, zones and tariffs — location zones (use/end),
// bike models and order rules, free bikes and scooters around a point, payments rates, payment
// zones and end-of-order rules. All computed from world.json and the vehicles' current state.
package standin.backend

internal class Vehicles(private val b: StandInBackend) : Area {
    private val w get() = b.world

    override fun register(r: Router) {
        r.get("location/zones/uses", Access.CLIENT) { json(obj("entries" to w.zones.filter { it.isUse }.map(::zoneJson))) }
        r.get("location/zones/ends", Access.CLIENT) { c ->
            val use = c.query("useZoneId")
            json(obj("entries" to w.zones.filter { !it.isUse && (use.isNullOrEmpty() || it.useZoneId == use) }.map(::zoneJson)))
        }
        r.get("location/zones", Access.CLIENT) { json(obj("entries" to w.zones.map(::zoneJson))) }

        r.get("bike/Models", Access.CLIENT) {
            json(obj("entries" to w.models.values.map { obj("id" to it.id, "name" to it.name, "bikeType" to it.type, "imgUrl" to it.imgUrl) }))
        }
        r.get("orders/transportmodels", Access.CLIENT) {
            json(obj("entries" to w.models.values.map {
                obj("id" to it.id, "needVerification" to it.needVerification, "trialOrderingsCount" to it.trialOrderingsCount)
            }))
        }

        for (path in listOf("orders/bikes/free", "orders/bikes/v2/free", "orders/bikes/v4/free")) {
            r.get(path, Access.CLIENT) { c -> json(obj("bikes" to freeList(c, Kind.BIKE))) }
        }
        for (path in listOf("scooter/scooters/free", "scooter/scooters/v2/free", "scooter/scooters/v4/free")) {
            r.get(path, Access.CLIENT) { c -> json(obj("succeeded" to true, "scooters" to freeList(c, Kind.SCOOTER))) }
        }
        r.get("orders/bikes/free/{id}") { c -> json(freeOne(c, Kind.BIKE)) }
        r.get("scooter/scooters/free/{id}") { c -> json(freeOne(c, Kind.SCOOTER)) }
        r.get("scooter/scooters", Access.CLIENT) { c ->
            val v = w.vehicles[c.query("identifier") ?: ""]?.takeIf { it.kind == Kind.SCOOTER }
                ?: throw apiError(Kind.SCOOTER.notFound, "Самокат не найден")
            json(vehicleJson(v))
        }

        r.get("payments/Rates") { json(obj("entries" to w.rates.values.map(::rateJson))) }
        r.get("payments/zones", Access.CLIENT) { json(obj("entries" to w.zones.map(::paymentZoneJson))) }
        r.get("payments/RuleEndOrder", Access.CLIENT) { json(obj("entries" to w.endRules.values.map(::ruleJson))) }
    }

    // ---- free vehicles --------------------------------------------------------------------------

    fun isFree(v: Vehicle) = v.rental == null && v.battery >= w.settings.minBatteryToRent

    fun state(v: Vehicle) = when {
        !isFree(v) -> "Unavailable"
        v.bluetoothOnly -> "AvailableViaBluetooth"
        else -> "Available"
    }

    private fun freeList(c: Call, kind: Kind): List<Map<String, Any?>> {
        val at = LatLng.known(c.queryDouble("latitude"), c.queryDouble("longitude"))
        val radius = c.queryDouble("radiusByMeters") ?: 0.0
        val useZone = c.query("useZoneId")?.let { id -> w.zones.firstOrNull { it.id == id } }
        return w.vehicles.values.filter { v ->
            v.kind == kind && isFree(v) &&
                (at == null || radius <= 0 || at.distanceTo(v.location) <= radius) &&
                (useZone == null || useZone.contains(v.location))
        }.map(::vehicleJson)
    }

    /** The vehicle behind a typed-in number: free, or already booked by the caller. */
    private fun freeOne(c: Call, kind: Kind): Map<String, Any?> {
        val v = find(c.param("id"), kind)
        val rental = v.rental
        if (rental != null && rental.account !== c.user) {
            throw apiError(if (rental.isOrder) kind.ordered else kind.booked, "Транспорт ${v.id} уже занят")
        }
        if (rental != null && rental.isOrder) throw apiError(kind.ordered, "Вы уже арендуете ${v.id}")
        if (rental == null && !isFree(v)) throw apiError(kind.busy, "Транспорт ${v.id} сейчас недоступен")
        return vehicleJson(v)
    }

    /** Looks a vehicle up by number; "S.123" and "123" both find scooter S.123. */
    fun find(id: String?, kind: Kind): Vehicle {
        val key = id?.trim() ?: ""
        val digits = key.filter(Char::isDigit)
        val v = w.vehicles[key] ?: w.vehicles[digits] ?: w.vehicles["S.$digits"]
        return v?.takeIf { it.kind == kind }
            ?: throw apiError(kind.notFound, if (kind == Kind.BIKE) "Велосипед $key не найден" else "Самокат $key не найден")
    }

    fun chargeJson(v: Vehicle): Map<String, Any?> = obj(
        "battaryPercent" to Math.round(v.battery * 1000) / 1000.0,
        "remainKm" to Math.round(v.battery * v.model.rangeKm * 10) / 10.0,
        "battaryForActiveInHours" to Math.round(v.battery * v.model.activeHours * 10) / 10.0,
        "battaryForPassiveInHours" to Math.round(v.battery * v.model.passiveHours * 10) / 10.0,
        "status" to if (v.battery < w.settings.minBatteryToRent) "Low" else "Normal"
    )

    fun vehicleJson(v: Vehicle): Map<String, Any?> = obj(
        "identifier" to v.id,
        "location" to v.location.json(),
        "modelId" to v.model.id,
        "charge" to chargeJson(v),
        v.kind.stateKey to state(v),
        "insideUseZones" to w.useZonesAt(v.location).map { it.id },
        "insideEndZones" to w.endZonesAt(v.location).map { it.id },
        "insideParkings" to w.parkingsAt(v.location, v.model).map { it.id },
        "status" to (v.rental?.status ?: "NA"),
        "succeeded" to true
    )

    /** Tells every open socket of that kind about a vehicle whose availability or place changed. */
    fun broadcastState(v: Vehicle) = b.hub.broadcast(v.kind, "${v.kind.socket}.state", vehicleJson(v))

    // ---- zones and tariffs ----------------------------------------------------------------------

    private fun zoneJson(z: Zone): Map<String, Any?> {
        val lats = z.polygon.map { it.lat }.ifEmpty { listOf(w.center.lat) }
        val lngs = z.polygon.map { it.lng }.ifEmpty { listOf(w.center.lng) }
        val inside = w.vehicles.values.count { z.contains(it.location) }
        return obj(
            "id" to z.id, "name" to z.name, "areaId" to w.cityCode, "type" to z.type,
            "center" to LatLng(lats.average(), lngs.average()).json(),
            "southEast" to LatLng(lats.minOrNull() ?: 0.0, lngs.maxOrNull() ?: 0.0).json(),
            "northWest" to LatLng(lats.maxOrNull() ?: 0.0, lngs.minOrNull() ?: 0.0).json(),
            "endRules" to (z.endRuleId ?: ""), "parkingForModels" to z.parkingForModels,
            "coordinates" to z.polygon.map { it.json() }, "imgUrl" to z.imgUrl, "pinImgUrl" to z.pinImgUrl,
            "capacity" to z.capacity, "capacityThreshold" to z.capacityThreshold, "capacityTransportationCount" to inside,
            "restricted" to z.restricted, "description" to z.description
        )
    }

    /** End zones take the tariffs of their use zone. */
    private fun paymentZoneJson(z: Zone): Map<String, Any?> {
        val parent = w.zones.firstOrNull { it.id == z.useZoneId }
        val rates = z.rates.ifEmpty { parent?.rates ?: emptyMap() }
        return obj(
            "rates" to rates.map { (model, rate) -> obj("bikeModelId" to model, "rateId" to rate) },
            "endRule" to (z.endRuleId ?: ""), "zone" to z.id,
            "depositeType" to (if (z.isUse) z.depositType else parent?.depositType ?: z.depositType)
        )
    }

    private fun rateJson(r: Rate) = obj(
        "id" to r.id, "name" to r.name, "debit" to money(r.debit), "activationCost" to money(r.activation),
        "periodMinute" to r.periodMinute, "insuranceCost" to money(r.insurance)
    )

    private fun ruleJson(r: EndRule) = obj(
        "id" to r.id, "modifyDateTimeUtc" to iso(w.createdAt), "name" to r.name, "type" to r.type, "percent" to r.percent,
        "modelRules" to r.modelValues.map { (m, v) -> obj("modelId" to m, "value" to money(v), "percent" to r.percent) },
        "value" to money(r.value)
    )
}
