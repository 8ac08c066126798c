// Stand-in for RxWebsocket (com.navin.flintstones.rxwebsocket), not served by any registry here: the
// members this project calls, over okhttp3 WebSocket and RxJava 2.
package com.navin.flintstones.rxwebsocket

import java.lang.reflect.Type

/** Converts a value of type [F] to type [T]: received text to objects, or objects to text to send. */
interface WebSocketConverter<F, T> {
    fun convert(value: F): T

    /**
     * Makes converters for a type. A factory that cannot handle a type returns null, and the next
     * factory added to the builder is asked.
     */
    abstract class Factory {
        /** A converter from received text to [type], or null. */
        open fun responseBodyConverter(type: Type): WebSocketConverter<String, *>? = null

        /** A converter from a message of [type] to the text to send, or null. */
        open fun requestBodyConverter(type: Type): WebSocketConverter<*, String>? = null
    }
}
