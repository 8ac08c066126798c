/*
 * Builds a VehicleResponse from a vehicle JSON object by hand, reading state from either bikeState
 * or scooterState and filling defaults for fields that are absent or null. Nested objects are
 * parsed with new Gson instances, so adapters registered on the calling Gson are not applied to
 * them.
 */
package ru.altavan.app.data.api.model.typeAdapter

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.ChargeResponse
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.VehicleResponse

class VehicleResponseDeserializer : JsonDeserializer<VehicleResponse> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VehicleResponse {
        // Custom deserializer to account for State mapping changing between bike and scooter
        val jsonObject = json.asJsonObject

        // identifier is required: if the key is absent, the lookup gives null and asString fails.
        val identifier = jsonObject["identifier"].asString

        // bikeState wins when both keys are present; with neither key, the vehicle counts as
        // Available.
        val state = if (jsonObject.has("bikeState")) {
            Gson().fromJson(jsonObject["bikeState"], VehicleResponse.State::class.java)
        } else if (jsonObject.has("scooterState")) {
            Gson().fromJson(jsonObject["scooterState"], VehicleResponse.State::class.java)
        } else {
            VehicleResponse.State.Available
        }

        // When location is present and not null, it must be an object, since getAsJsonObject casts
        // it.
        val mapCoordinates = if (jsonObject.has("location") && !jsonObject["location"].isJsonNull) {
            Gson().fromJson(jsonObject.getAsJsonObject("location"), MapCoordinates::class.java)
        } else {
            MapCoordinates()
        }

        // If modelId is absent or null, it is an empty string.
        val modelId = if (jsonObject.has("modelId") && !jsonObject["modelId"].isJsonNull) {
            jsonObject["modelId"].asString
        } else {
            ""
        }

        val charge = if (jsonObject.has("charge") && !jsonObject["charge"].isJsonNull) {
            Gson().fromJson(jsonObject.getAsJsonObject("charge"), ChargeResponse::class.java)
        } else {
            ChargeResponse()
        }

        // Unlike location, modelId and charge, only the key's presence is tested here, not a JSON
        // null value.
        val insideUseZones = if (jsonObject.has("insideUseZones")) {
            // Gson reads the array as a raw List, and the cast to List<String> is unchecked, so
            // element types are not verified at this point.
            val list = Gson().fromJson(jsonObject["insideUseZones"], List::class.java)

            @Suppress("UNCHECKED_CAST")
            list as List<String>
        } else {
            emptyList()
        }

        // Same rules as insideUseZones.
        val insideEndZones = if (jsonObject.has("insideEndZones")) {
            val list = Gson().fromJson(jsonObject["insideEndZones"], List::class.java)

            @Suppress("UNCHECKED_CAST")
            list as List<String>
        } else {
            emptyList()
        }

        // status is never read from JSON and is always NA here.
        return VehicleResponse(
            identifier,
            mapCoordinates,
            modelId,
            charge,
            state,
            insideUseZones,
            insideEndZones,
            status = ActivityStatus.NA
        )
    }
}
