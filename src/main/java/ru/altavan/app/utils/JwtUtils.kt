/*
 * Checks whether a JWT grants exactly a fixed set of API scopes. getScope decodes the payload
 * segment through getJson, parses it as JSON and collects the entries of its "scope" array.
 * isScopeRelevant then compares that list with the expected one.
 */
package ru.altavan.app.utils

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

object JwtUtils {

    fun isScopeRelevant(token: String): Boolean {
        val currentScope = getScope(token)
        // Twelve expected scopes. The concatenated pieces end in spaces, so splitting on a space
        // yields each name separately.
        val expectedScope = ("bike.api ordering.api location.api " +
                "customers.api payment.api maintenance.api notification.api " +
                "log.api ordering.scooter.api driver.bike.lock.offo.api " +
                "driver.scooter.ninebot.api offline_access").split(" ")
        // The size check plus containsAll accepts only these twelve distinct scopes, in any order.
        // Any extra, missing or repeated scope gives false.
        return currentScope.size == expectedScope.size && currentScope.containsAll(expectedScope)
    }

    /**
     * Reads the "scope" array from the token payload. An UnsupportedEncodingException or JSONException is only
     * printed, and the list is returned as collected.
     */
    private fun getScope(jwtToken: String): List<String> {
        val split = jwtToken.split(".")
        val scope = mutableListOf<String>()
        try {
            // A payload with no "scope" array returns the empty list, so isScopeRelevant then
            // reports false.
            val jsonArray = JSONObject(getJson(split[1])).optJSONArray("scope") ?: return scope
            repeat(jsonArray.length()) {
                scope.add(jsonArray.optString(it))
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return scope
    }

    private fun getJson(strEncoded: String): String {
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, Charset.forName("UTF-8"))
    }
}
