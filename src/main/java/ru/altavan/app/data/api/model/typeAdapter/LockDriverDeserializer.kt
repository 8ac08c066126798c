/*
 * Turns a JSON string into one of three LockDriver objects by comparing it with each object's
 * driverName, so Gson can read lock driver fields; any other name gives null.
 */
package ru.altavan.app.data.api.model.typeAdapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import ru.altavan.app.data.api.model.LockDriver

class LockDriverDeserializer : JsonDeserializer<LockDriver?> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LockDriver? {
        // Matching is exact and case-sensitive.
        return when (json.asString) {
            LockDriver.OfoLockDriver.driverName -> LockDriver.OfoLockDriver
            LockDriver.NinebotDriver.driverName -> LockDriver.NinebotDriver
            LockDriver.ConcoxDriver.driverName -> LockDriver.ConcoxDriver
            else -> null
        }
    }
}
