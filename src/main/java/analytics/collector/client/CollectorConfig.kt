/*
 * Holds the collector's settings and the checks that initialize applies to them. The flush
 * interval is clamped to a fixed range, and the API key prefix is compared with the endpoint's
 * host to warn about a dev and prod mix-up.
 */
package analytics.collector.client

import java.net.URI

data class CollectorConfig(
    val apiKey: String,
    val endpoint: String,
    val priorityEvents: Set<String>,
    val flushIntervalMs: Long,
    val sessionTimeoutMs: Long,
) {
    companion object ConfigValidator {
        const val DEFAULT_ENDPOINT = "https://collector.analytics.example"
        const val DEV_ENDPOINT = "https://collector-dev.analytics.example"
        @JvmField
        val DEFAULT_PRIORITY_EVENTS = setOf("first_open", "crash", "purchase")
        const val MIN_FLUSH_INTERVAL_MS: Long = 5_000L
        const val MAX_FLUSH_INTERVAL_MS: Long = 10_000L

        /**
         * For example, 2_000 becomes 5_000, 60_000 becomes 10_000, and 7_500 is kept.
         */
        fun clampFlushIntervalMs(value: Long): Long =
            value.coerceIn(MIN_FLUSH_INTERVAL_MS, MAX_FLUSH_INTERVAL_MS)

        // Returns a warning when the api key prefix (dev or prod) doesn't match
        // the environment of the endpoint's host, null otherwise.
        fun checkKeyEndpointMismatch(apiKey: String, endpoint: String): String? {
            // A blank or unparseable endpoint gives a null host, which counts as not dev, so a dev
            // key with such an endpoint still gets the warning.
            val hostname = try {
                URI(endpoint.trim()).host
            } catch (_: Throwable) {
                null
            }
            val looksLikeDev = hostname.equals("collector-dev.analytics.example", ignoreCase = true)
            return when {
                // A key with neither prefix never gets a warning.
                apiKey.startsWith("acdev-") && !looksLikeDev ->
                    "The collector API key is a dev key (acdev-) but the endpoint is $endpoint; dev keys only work with $DEV_ENDPOINT"
                apiKey.startsWith("ac-") && looksLikeDev ->
                    "The collector API key is a prod key (ac-) but the endpoint is the dev collector; prod keys only work with $DEFAULT_ENDPOINT"
                else -> null
            }
        }
    }
}
