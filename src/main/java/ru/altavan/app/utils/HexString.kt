/*
 * Converts byte arrays to upper-case hex text, two characters per byte, and parses such text back
 * into bytes.
 */
package ru.altavan.app.utils

object HexString {
    private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
    fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibble lookups
            // index 0..15.
            val v: Int = (bytes[j]).toInt() and 0xFF
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    fun hexToBytes(hexRepresentation: String): ByteArray {
        if (hexRepresentation.length % 2 == 1) {
            throw IllegalArgumentException("hexToBytes requires an even-length String parameter")
        }
        val len = hexRepresentation.length
        val data = ByteArray(len / 2)
        run {
            var i = 0
            while (i < len) {
                // Each character pair becomes one byte, high nibble first: "7F" gives 7 shl 4 + 15
                // = 127, and Character.digit accepts lower-case letters too.
                data[i / 2] = ((Character.digit(hexRepresentation[i], 16) shl 4)
                        + Character.digit(hexRepresentation[i + 1], 16)).toByte()
                i += 2
            }
        }
        return data
    }
}
