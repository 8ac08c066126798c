/*
 * Gives Gson a custom reader for WebSocket messages shaped as an object with a method name and a
 * data payload. For SocketResponse and its subtypes, the adapter reads the method string, then
 * parses data into the model class that string selects, and returns SocketResponse(method,
 * payload). If data comes before method, the payload is kept as a JSON tree and mapped once the
 * method is known.
 */
package ru.altavan.app.data.api.websocketconverter

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.IOException

import ru.altavan.app.Logger
import ru.altavan.app.data.api.model.ActivityResponse
import ru.altavan.app.data.api.model.SocketChargeResponse
import ru.altavan.app.data.api.model.SocketResponse
import ru.altavan.app.data.api.model.SocketVehicleLocationResponse
import ru.altavan.app.data.api.model.SocketWithdrawnResponse
import ru.altavan.app.data.api.model.Vehicle

class DataTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Returning null tells Gson that this factory does not handle the type, so Gson tries
        // other factories. Only types assignable to SocketResponse get the adapter below, and the
        // unchecked cast at the end relies on that guard.
        return if (!SocketResponse::class.java.isAssignableFrom(type.rawType)) {
            null
        } else object : TypeAdapter<SocketResponse>() {
            override fun write(out: JsonWriter, value: SocketResponse?) {}

            @Throws(IOException::class)
            override fun read(inReader: JsonReader): SocketResponse {
                inReader.beginObject()
                var method: String? = null
                var dataJson: JsonElement? = null
                while (inReader.hasNext()) {
                    // Any key other than method and data is passed over with skipValue, so extra
                    // fields do not disturb reading.
                    when (inReader.nextName() ?: continue) {
                        "method" -> method = inReader.nextString()
                        "data" -> if (method != null) {
                            Logger.writeSocketLog("Received data type - $method")
                            // When method is already set, the payload is read straight from the
                            // stream into the matching model and returned at once, so no keys
                            // after data are read. For example,
                            // {"method":"activity.charge","data":{...}} yields a
                            // SocketChargeResponse.
                            when (method) {
                                "activity" -> return SocketResponse(method, gson.getAdapter(ActivityResponse::class.java).read(inReader))
                                "activity.location" -> return SocketResponse(method, gson.getAdapter(SocketVehicleLocationResponse::class.java).read(inReader))
                                "activity.charge" -> return SocketResponse(method, gson.getAdapter(SocketChargeResponse::class.java).read(inReader))
                                "scooter.state", "bike.state" -> return SocketResponse(method, gson.getAdapter(Vehicle::class.java).read(inReader))
                                "activity.withdrawn" -> return SocketResponse(method, gson.getAdapter(SocketWithdrawnResponse::class.java).read(inReader))
                                else -> {
                                    // An unrecognised method still has its data consumed as a
                                    // JsonElement so the reader stays in step. After the loop no
                                    // branch matches it, and the tree is dropped.
                                    dataJson = gson.getAdapter(JsonElement::class.java).read(inReader)
                                    Logger.writeSocketLog("Data - $dataJson")
                                }
                            }
                        } else {
                            dataJson = gson.getAdapter(JsonElement::class.java).read(inReader)
                            Logger.writeSocketLog("Data - $dataJson")
                        }
                        else -> inReader.skipValue()
                    }
                }
                // "data" arrived before "method": map the buffered tree now that the type is known
                if (dataJson != null && method != null) {
                    when (method) {
                        "activity" -> return SocketResponse(method, gson.getAdapter(ActivityResponse::class.java).fromJsonTree(dataJson))
                        "activity.location" -> return SocketResponse(method, gson.getAdapter(SocketVehicleLocationResponse::class.java).fromJsonTree(dataJson))
                        "activity.charge" -> return SocketResponse(method, gson.getAdapter(SocketChargeResponse::class.java).fromJsonTree(dataJson))
                        "scooter.state", "bike.state" -> return SocketResponse(method, gson.getAdapter(Vehicle::class.java).fromJsonTree(dataJson))
                        "activity.withdrawn" -> return SocketResponse(method, gson.getAdapter(SocketWithdrawnResponse::class.java).fromJsonTree(dataJson))
                    }
                }
                // Reached when method is missing or has no mapping. method becomes the empty
                // string when absent, and the payload is a bare Any. For example,
                // {"method":"ping","data":1} yields SocketResponse("ping", Any()).
                return SocketResponse(method?: "", Any())
            }
        } as TypeAdapter<T>
    }
}
