/*
 * Formats epoch milliseconds as UTC ISO-8601 text with three fractional digits and a literal Z,
 * using one shared immutable formatter.
 */
package analytics.collector.client

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object TimestampFormatter {
    private val FORMATTER = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    fun formatIso(epochMs: Long): String =
        FORMATTER.format(Instant.ofEpochMilli(epochMs))
}
