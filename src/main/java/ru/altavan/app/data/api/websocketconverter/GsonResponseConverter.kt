/*
 * Parses an incoming WebSocket text frame into T by running the resolved TypeAdapter over a
 * JsonReader created by Gson, so the Gson instance's reader settings apply.
 */
package ru.altavan.app.data.api.websocketconverter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.navin.flintstones.rxwebsocket.WebSocketConverter

import java.io.StringReader

internal class GsonResponseConverter<T>(private val gson: Gson, private val adapter: TypeAdapter<T>) : WebSocketConverter<String, T> {

    override fun convert(value: String): T {
        val jsonReader = gson.newJsonReader(StringReader(value))
        try {
            return adapter.read(jsonReader)
        } finally {
            // The reader is closed in finally, so a parse exception still releases it.
            jsonReader.close()
        }
    }
}
