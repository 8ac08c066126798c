// Stand-in for the app's rental backend. No real backend can be had here, so this small server
// keeps real state (accounts, SMS codes, tokens, bookings, orders, wallet, support requests) and
// computes its answers from the requests, on okhttp's MockWebServer. Services sit under their own
// paths (auth/, location/, bike/, orders/, scooter/, payments/, customers/, driverlock/, damages/,
// push/, logs/, ofo/, ninebot/, news/, photos/), /connect/token at the host root, websockets at
// /ws/bike and /ws/scooter (see src/main/res/values/server.xml and the notes on the backend API).
//
// In tests:   val backend = StandInBackend().start(8090) ... backend.lastSmsCode("+79990001122") ... backend.shutdown()
// By hand:    java -cp ... standin.backend.StandInBackendKt [port]
package standin.backend

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

class StandInBackend @JvmOverloads constructor(
    /** Decides every card payment; declines by default. Tests may put an accepting one here. */
    var paymentGateway: PaymentGateway = DecliningPaymentGateway(),
    worldFile: File = defaultWorldFile()
) {
    /** Shift of the rental clock (see [advanceTime]); tokens keep using the wall clock. */
    @Volatile private var clockOffsetMs = 0L
    internal fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    internal val lock = Any()
    internal val world = World.load(worldFile, System.currentTimeMillis())
    internal val hub = SocketHub(this)
    internal val auth = Auth(this)
    internal val vehicles = Vehicles(this)
    internal val orders = Orders(this)
    internal val wallet = Wallet(this)
    internal val support = Support(this)
    internal val content = Content(this)
    internal val locks = Locks(this)
    private val router = Router()

    /** Print one line per request (the main does). */
    var logRequests = false

    private var server: MockWebServer? = null
    private var scheduler: ScheduledExecutorService? = null

    init {
        listOf(auth, vehicles, orders, wallet, support, content, locks).forEach { it.register(router) }
    }

    /** The port listened on, or -1 before [start]. */
    val port: Int get() = server?.port ?: -1

    /** Starts listening on [port] (0 picks a free one) and the ticker that expires bookings and prices rides. */
    @JvmOverloads
    fun start(port: Int = 8090): StandInBackend {
        check(server == null) { "already started" }
        quietServerLog.level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                s.takeRequest(0, TimeUnit.MILLISECONDS) // MockWebServer queues every request; keep memory flat
                return handle(request, "localhost:${s.port}")
            }
        }
        s.start(port)
        server = s
        scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "standin-backend-ticker").apply { isDaemon = true } }.also {
            val t = world.settings.tickSeconds
            it.scheduleWithFixedDelay({ tick() }, t, t, TimeUnit.SECONDS)
        }
        log("listening on http://localhost:${s.port}/ (world: ${world.cityName}, ${world.vehicles.size} vehicles)")
        return this
    }

    fun shutdown() {
        hub.closeAll()
        scheduler?.shutdownNow()
        scheduler = null
        // the listening socket closes first; a client connection still draining (a websocket the app
        // has not closed yet) only makes MockWebServer give up waiting for its threads
        try { server?.shutdown() } catch (e: java.io.IOException) { log("shutdown: ${e.message}") }
        server = null
    }

    /** How many of the account's websockets are open. */
    fun openSockets(accountId: String): Int = hub.count(accountId)

    /** The last SMS code issued for [phone] (any format: "+7 999 000-11-22" or "79990001122"), or null. */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { auth.lastCode(phone) }

    /** Moves the rental clock forward, as if [seconds] had passed: bookings expire, rides cost more, batteries drain. */
    fun advanceTime(seconds: Long) {
        synchronized(lock) {
            clockOffsetMs += seconds * 1000
            orders.tick()
        }
    }

    /** Reports a vehicle's tracker position, as its GPS would; a rented one sends `activity.location`. */
    fun moveVehicle(identifier: String, lat: Double, lng: Double) {
        synchronized(lock) {
            val v = world.vehicles[identifier] ?: throw IllegalArgumentException("no vehicle $identifier")
            orders.vehicleMoved(v, LatLng(lat, lng))
        }
    }

    internal fun log(line: String) = println("[stand-in backend] $line")

    internal fun later(delayMs: Long, action: () -> Unit) {
        scheduler?.schedule({ guarded { synchronized(lock) { action() } } }, delayMs, TimeUnit.MILLISECONDS)
            ?: synchronized(lock) { action() }
    }

    private fun tick() = guarded { synchronized(lock) { orders.tick() } }

    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            log("background error: $e")
        }
    }

    private fun handle(request: RecordedRequest, host: String): MockResponse {
        val call = Call(request, host)
        val response = try {
            val (route, params) = router.match(call)
                ?: throw apiError("NotFound", "Нет метода ${call.method} ${call.url.encodedPath()}", 404)
            call.params.putAll(params)
            synchronized(lock) {
                when (route.access) {
                    Access.PUBLIC -> {}
                    Access.CLIENT -> auth.requireToken(call)
                    Access.USER -> call.account = auth.requireUser(call)
                }
                route.handler(call)
            }
        } catch (f: Fail) {
            f.response
        } catch (e: Exception) {
            log("error on ${call.method} ${call.url.encodedPath()}: $e")
            e.printStackTrace()
            apiError("InternalError", "Внутренняя ошибка стенда: ${e.message}", 500).response
        }
        if (logRequests) log("${call.method} ${call.url.encodedPath()} -> ${response.status.substringAfter(' ')}")
        return response
    }
}

/** Held so java.util.logging keeps the level (it keeps loggers only weakly). */
private val quietServerLog: Logger = Logger.getLogger(MockWebServer::class.java.name)

fun defaultWorldFile(): File = File(System.getProperty("standin.data") ?: "stubs/data/world.json")

/** Starts the stand-in on port 8090 (or the first argument) and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8090
    val backend = StandInBackend().apply { logRequests = true }.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown() })
    println("Stand-in backend listens on http://localhost:${backend.port}/ — Ctrl+C to stop")
    CountDownLatch(1).await()
}

/**
 * The websockets the app keeps open (/ws/bike and /ws/scooter, user token in `?authtoken=`).
 * Frames are `{"method": ..., "data": ...}`; client messages (ZoneSubscribe, ...) are only logged.
 */
internal class SocketHub(private val b: StandInBackend) {
    private class Conn(val accountId: String, val kind: Kind, val ws: WebSocket)

    private val conns = CopyOnWriteArrayList<Conn>()

    fun upgrade(accountId: String, kind: Kind): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            conns += Conn(accountId, kind, webSocket)
            b.log("websocket /ws/${kind.socket} opened for account $accountId")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = b.log("websocket /ws/${kind.socket} <- $text")

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    })

    fun count(accountId: String) = conns.count { it.accountId == accountId }

    private fun drop(ws: WebSocket) {
        conns.removeIf { it.ws === ws }
    }

    /** Sends to the account's sockets of that kind; false when none is open. */
    fun send(accountId: String, kind: Kind, method: String, data: Any?): Boolean {
        val frame = gson.toJson(obj("method" to method, "data" to data))
        val targets = conns.filter { it.accountId == accountId && it.kind == kind }
        targets.forEach { it.ws.send(frame) }
        return targets.isNotEmpty()
    }

    fun broadcast(kind: Kind, method: String, data: Any?) {
        val frame = gson.toJson(obj("method" to method, "data" to data))
        conns.filter { it.kind == kind }.forEach { it.ws.send(frame) }
    }

    fun closeAll() {
        conns.forEach { it.ws.close(1001, "Server shutdown") }
        conns.clear()
    }
}
