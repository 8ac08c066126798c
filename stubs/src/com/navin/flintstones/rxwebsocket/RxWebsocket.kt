// Stand-in for RxWebsocket (com.navin.flintstones.rxwebsocket), not served by any registry here: the
// members this project calls, over okhttp3 WebSocket and RxJava 2.
package com.navin.flintstones.rxwebsocket

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import io.reactivex.subjects.SingleSubject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.lang.reflect.Type

/**
 * A WebSocket whose life is seen as a stream of [Event]s: [Open] when the socket opens, [Message]
 * for each received text frame, [QueuedMessage] for each message handed to the socket and [Closed]
 * when it closes. A failure of the socket ends the stream with that error.
 */
class RxWebsocket private constructor(
    private val request: Request,
    private val client: OkHttpClient,
    private val converterFactories: List<WebSocketConverter.Factory>,
    private val receiveInterceptors: List<WebSocketInterceptor>
) {

    /** Base of everything [eventStream] emits. */
    abstract class Event internal constructor()

    /** The socket opened. */
    class Open internal constructor(private val socket: RxWebsocket) : Event() {
        /** The [RxWebsocket] that opened, e.g. to [listen] to it. */
        fun client(): RxWebsocket = socket
    }

    /** The socket closed. */
    class Closed internal constructor() : Event()

    /** A message was converted and queued for sending. */
    class QueuedMessage internal constructor(private val message: Any?) : Event() {
        /** The message as it was given to [send]. */
        fun message(): Any? = message
    }

    /** A text frame was received (after the receive interceptors ran). */
    class Message internal constructor(private val socket: RxWebsocket, private val text: String?) : Event() {
        /** The received text. */
        fun data(): String? = text

        /** The received text converted to [type] by the builder's converter factories. */
        fun <T> data(type: Class<T>): T = socket.convertReceived(text, type)
    }

    /** Every connection gets a fresh processor; the old one is ended when its socket closes or fails. */
    @Volatile
    private var events: FlowableProcessor<Event> = newProcessor()

    @Volatile
    private var socket: WebSocket? = null

    private val pendingCloses = mutableListOf<SingleSubject<Closed>>()

    private fun newProcessor(): FlowableProcessor<Event> = PublishProcessor.create<Event>().toSerialized()

    /** All events of the current connection, from subscription on. */
    fun eventStream(): Flowable<Event> = Flowable.defer { events }

    /**
     * Opens the socket when subscribed and emits [Open] once it is open. Fails if the socket fails
     * first.
     */
    fun connect(): Single<Open> = Single.create { emitter ->
        val stream = events
        val opened = stream.ofType(Open::class.java)
            .firstOrError()
            .subscribe({ emitter.onSuccess(it) }, { emitter.tryOnError(it) })
        emitter.setDisposable(opened)
        socket = client.newWebSocket(request, Listener(stream))
    }

    /** The received messages of the current connection; completes when the socket closes. */
    fun listen(): Flowable<Message> = eventStream().ofType(Message::class.java)

    /**
     * Converts [message] to text (a String is sent as it is; any other message goes through the
     * builder's converter factories) and queues it on the open socket right away. Emits the
     * [QueuedMessage]; fails if there is no open socket or the socket refuses the message.
     */
    fun send(message: Any): Single<QueuedMessage> {
        val ws = socket ?: return Single.error(IllegalStateException("The WebSocket is not connected"))
        return try {
            val text = convertToSend(message)
            if (!ws.send(text)) {
                Single.error(IllegalStateException("The WebSocket did not accept the message (closing or full)"))
            } else {
                val queued = QueuedMessage(message)
                events.onNext(queued)
                Single.just(queued)
            }
        } catch (e: Exception) {
            Single.error(e)
        }
    }

    /**
     * Starts closing the socket with [code] and [reason] right away. Emits [Closed] once it has
     * closed, or fails with the socket's failure.
     */
    fun disconnect(code: Int, reason: String): Single<Closed> {
        val ws = socket ?: return Single.error(IllegalStateException("The WebSocket is not connected"))
        val result = SingleSubject.create<Closed>()
        synchronized(pendingCloses) { pendingCloses += result }
        if (!ws.close(code, reason)) {
            // Already closing or closed: the listener will still report the end, unless it
            // already has, in which case the socket is gone.
            if (socket !== ws) finishCloses(null)
        }
        return result
    }

    private fun finishCloses(error: Throwable?) {
        val waiting = synchronized(pendingCloses) { pendingCloses.toList().also { pendingCloses.clear() } }
        waiting.forEach { if (error == null) it.onSuccess(Closed()) else it.onError(error) }
    }

    private fun convertToSend(message: Any): String {
        if (message is String) return message
        val type: Type = message.javaClass
        for (factory in converterFactories) {
            val converter = factory.requestBodyConverter(type) ?: continue
            @Suppress("UNCHECKED_CAST")
            return (converter as WebSocketConverter<Any, String>).convert(message)
        }
        throw IllegalStateException("No converter factory can convert ${message.javaClass.name} to text")
    }

    internal fun <T> convertReceived(text: String?, type: Class<T>): T {
        if (text == null) throw IllegalStateException("The message has no text")
        for (factory in converterFactories) {
            val converter = factory.responseBodyConverter(type) ?: continue
            return type.cast(converter.convert(text))
        }
        @Suppress("UNCHECKED_CAST")
        if (type == String::class.java) return text as T
        throw IllegalStateException("No converter factory can convert text to ${type.name}")
    }

    private inner class Listener(private val stream: FlowableProcessor<Event>) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            stream.onNext(Open(this@RxWebsocket))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val data = receiveInterceptors.fold(text) { current, interceptor -> interceptor.intercept(current) }
            stream.onNext(Message(this@RxWebsocket, data))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close frame; does nothing when this side started the close.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            endConnection(webSocket)
            stream.onNext(Closed())
            stream.onComplete()
            finishCloses(null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            endConnection(webSocket)
            stream.onError(t)
            finishCloses(t)
        }

        private fun endConnection(webSocket: WebSocket) {
            if (socket === webSocket) socket = null
            if (events === stream) events = newProcessor()
        }
    }

    private companion object {
        /** One client (thread pool and connection pool) for all sockets. */
        val sharedClient: OkHttpClient by lazy { OkHttpClient() }
    }

    class Builder {
        private val converterFactories = mutableListOf<WebSocketConverter.Factory>()
        private val receiveInterceptors = mutableListOf<WebSocketInterceptor>()

        /** Adds a factory for converting received text and messages to send. */
        fun addConverterFactory(factory: WebSocketConverter.Factory): Builder = apply { converterFactories += factory }

        /** Adds an interceptor run on each received text frame, in the order added. */
        fun addReceiveInterceptor(interceptor: WebSocketInterceptor): Builder = apply { receiveInterceptors += interceptor }

        /** A socket for [wsUrl] (ws:// or wss://); it connects on [RxWebsocket.connect]. */
        fun build(wsUrl: String): RxWebsocket =
            RxWebsocket(
                Request.Builder().url(wsUrl).build(),
                sharedClient,
                converterFactories.toList(),
                receiveInterceptors.toList()
            )
    }
}
