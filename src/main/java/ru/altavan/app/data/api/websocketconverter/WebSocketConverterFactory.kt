/*
 * Connects Gson to the rxwebsocket converter mechanism. For each message type it asks Gson for a
 * TypeAdapter and wraps it in a converter for incoming or outgoing text.
 */
package ru.altavan.app.data.api.websocketconverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.navin.flintstones.rxwebsocket.WebSocketConverter

import java.lang.reflect.Type

class WebSocketConverterFactory private constructor(private val gson: Gson) : WebSocketConverter.Factory() {

    override fun responseBodyConverter(type: Type): WebSocketConverter<String, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return GsonResponseConverter(gson, adapter)
    }

    override fun requestBodyConverter(type: Type): WebSocketConverter<*, String> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return GsonRequestConverter(gson, adapter)
    }

    companion object {

        /**
         * A plain Gson() registers no custom factories, so the SocketResponse handling in
         * DataTypeAdapterFactory applies only when the caller passes a Gson that registers it.
         */
        fun create(gson: Gson = Gson()): WebSocketConverterFactory {
            return WebSocketConverterFactory(gson)
        }
    }
}
