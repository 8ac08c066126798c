/*
 * Serialises an outgoing WebSocket message of type T into a JSON string through the Gson
 * TypeAdapter that WebSocketConverterFactory resolves for the message's declared type.
 */
package ru.altavan.app.data.api.websocketconverter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.navin.flintstones.rxwebsocket.WebSocketConverter

import java.nio.charset.Charset

class GsonRequestConverter<T> internal constructor(private val gson: Gson, private val adapter: TypeAdapter<T>) : WebSocketConverter<T, String> {

    override fun convert(value: T): String {
        return adapter.toJson(value)
    }

    companion object {

        private val UTF_8 = Charset.forName("UTF-8")
    }
}
