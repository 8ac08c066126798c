/*
 * Checks that JwtUtils.isScopeRelevant accepts a token only when its scope array holds exactly the
 * twelve listed scopes, in any order, using unsigned tokens built here by hand.
 */
package ru.altavan.app.utils

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies android.util.Base64 on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class JwtUtilsTest {

    private val scopes = listOf("offline_access", "bike.api", "ordering.api", "location.api", "customers.api",
        "payment.api", "maintenance.api", "notification.api", "log.api", "ordering.scooter.api",
        "driver.bike.lock.offo.api", "driver.scooter.ninebot.api")

    private fun jwt(scope: List<String>): String {
        // For ["a","b"] this gives {"sub":"1","scope":["a","b"]}.
        val payload = scope.joinToString(",", """{"sub":"1","scope":[""", "]}") { "\"$it\"" }
        // Unpadded URL-safe Base64 without line breaks is the JWT segment form.
        val encode = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        return encode("""{"alg":"none"}""") + "." + encode(payload) + "."
    }

    @Test
    fun onlyTheTwelveScopesInAnyOrderAreRelevant() {
        assertTrue(JwtUtils.isScopeRelevant(jwt(scopes.reversed())))
        // One scope missing, then one extra, must both fail.
        assertFalse(JwtUtils.isScopeRelevant(jwt(scopes.drop(1))))
        assertFalse(JwtUtils.isScopeRelevant(jwt(scopes + "admin.api")))
    }
}
