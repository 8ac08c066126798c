/*
 * Decodes the payload of a JWT, its second dot-separated segment, from URL-safe Base64 and returns
 * it as UTF-8 JSON text.
 */
package ru.altavan.app.utils

import android.util.Base64
import java.nio.charset.Charset

class JWTUtilsToken {
    companion object {
        fun decoded(JWTEncoded: String): String {
            // Index 1 is the payload segment, so a string with no dot makes this access throw.
            val split = JWTEncoded.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return getJson(split[1])
        }

        private fun getJson(strEncoded: String): String {
            val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
            return String(decodedBytes, Charset.forName("UTF-8"))
        }
    }
}
