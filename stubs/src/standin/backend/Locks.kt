// Stand-in for the app's rental backend: the lock services — Ofo and Ninebot BLE locks (Hash gives
// the mac and token, Status reports lock state and position), the Tomsk driver lock, the
// scooter service's Hash and the bike service's remote Control/open. A lock reported open or
// closed moves the rental on (Ordering → Ordered, Ordered → Waiting).
package standin.backend

import okhttp3.mockwebserver.MockResponse

internal class Locks(private val b: StandInBackend) : Area {
    private val w get() = b.world

    override fun register(r: Router) {
        for (svc in listOf("ofo", "ninebot")) {
            r.get("$svc/Trackers/{id}") { c ->
                val v = usable(c, c.param("id"))
                json(obj("bikeIdentifier" to v.id, "mac" to v.mac, "token" to hexToken(v), "code" to (v.lockCode ?: "0000")))
            }
            r.post("$svc/Status") { c -> status(c) }
        }
        r.post("ofo/Hash") { c ->
            val v = usable(c, c.json.str("identifier"))
            json(obj("mac" to v.mac, "token" to hexToken(v), "code" to (v.lockCode ?: "0000")))
        }
        r.post("ninebot/Hash") { c ->
            val v = usable(c, c.json.str("identifier"))
            json(obj("mac" to v.mac, "token" to ninebotToken(v, c.json.int("id") ?: 0).toString()))
        }
        r.post("scooter/Hash") { c ->
            val v = usable(c, c.json.str("identifier"))
            json(obj("mac" to v.mac, "token" to hexToken(v), "code" to (v.lockCode ?: "0000")))
        }
        r.post("driverlock/Hash") { c ->
            val v = usable(c, c.json.str("identifier"))
            json(obj("bluetoothTokenHash" to driverHash(v, c.json.int("bluetoothToken") ?: 0)))
        }
        r.post("driverlock/Status") { c ->
            val v = usable(c, c.json.str("identifier"))
            c.json.location()?.let { b.orders.vehicleMoved(v, it) }
            b.log("driver lock ${v.id} status ${c.json.str("statusHex")}")
            empty()
        }
        r.post("bike/Control/open/{id}") { c ->
            val v = usable(c, c.param("id"))
            val rental = v.rental?.takeIf { it.account === c.user } ?: throw apiError("OrderNotFound", "У вас нет аренды ${v.id}")
            if (rental.isOrder) b.orders.lockChanged(v, closed = false)
            empty()
        }
    }

    /** The hash the server hands out with BikeAvailableOnlyViaBluetooth and on orders/make over BLE. */
    fun tokenHash(v: Vehicle): Int = hashInt("ble:${v.id}:${v.mac}")

    /** The 16-byte key an Ofo lock shares with the server; Hash hands it out as "0a:1b:..." (the app drops the colons). */
    fun ofoKey(v: Vehicle): ByteArray = hashBytes("key:${v.id}:${v.mac}").copyOf(16)
    private fun hexToken(v: Vehicle) = ofoKey(v).joinToString(":") { String.format("%02x", it) }

    /** The unlock token a Ninebot scooter with this CPU id shares with the server (decimal in Hash). */
    fun ninebotToken(v: Vehicle, cpuId: Int): Int = hashInt("ninebot:${v.id}:$cpuId")

    /** The hash a driver lock (the Tomsk "UBike-" lock) opens on for the device key it told; the lock knows the same secret. */
    fun driverHash(v: Vehicle, deviceKey: Int): Int = hashInt("driver:${v.id}:$deviceKey")

    /** A vehicle the caller may talk to: free, or booked/rented by the caller. */
    private fun usable(c: Call, id: String?): Vehicle {
        val key = id?.trim().orEmpty()
        val v = w.vehicles[key] ?: w.vehicles["S.$key"] ?: throw apiError("VehicleNotFound", "Транспорт $key не найден")
        val holder = v.rental?.account
        if (holder != null && holder !== c.user) throw apiError(v.kind.busy, "Транспорт ${v.id} занят")
        return v
    }

    /** Ofo/Ninebot status: position, and lockStatus true = closed, false = open, absent = unknown. */
    private fun status(c: Call): MockResponse {
        val v = usable(c, c.json.str("identifier"))
        c.json.location()?.let { b.orders.vehicleMoved(v, it) }
        c.json.bool("lockStatus")?.let { closed -> if (closed != v.lockClosed || v.rental?.status == "Ordering") b.orders.lockChanged(v, closed) }
        return json(obj("bluetoothTokenHash" to tokenHash(v).toString(), "syncPeriodWaitSec" to 60,
            "syncPeriodActiveSec" to 10, "syncPeriodAlarmSec" to 5))
    }
}
