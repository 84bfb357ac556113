/*
 * Builds version 7 UUID strings: bytes start random, then take the millisecond timestamp, version
 * and variant bits, and are rendered as lowercase hex.
 */
package analytics.collector.client

import java.security.SecureRandom
import java.util.Random

object UuidGenerator {
    private val secureRandom = SecureRandom()

    fun generate(epochMs: Long, random: Random = secureRandom): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)

        // First 48 bits: timestamp in milliseconds (big-endian).
        for (i in 0 until 6) {
            // i = 0 takes bits 40 to 47 and i = 5 takes the lowest byte. Bits above 48 are
            // dropped.
            bytes[i] = (epochMs ushr (8 * (5 - i))).toByte()
        }

        // Version 7.
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x70).toByte()

        // Variant `10xxxxxx`.
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()

        val hex = "0123456789abcdef"
        return buildString(36) {
            for (i in bytes.indices) {
                val b = bytes[i].toInt()
                // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex layout, 36 characters
                // in all.
                if (i == 4 || i == 6 || i == 8 || i == 10) {
                    append('-')
                }
                append(hex[(b ushr 4) and 0x0F])
                append(hex[b and 0x0F])
            }
        }
    }
}
