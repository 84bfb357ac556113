package analytics.collector.client

/** The outcome of one HTTP call. */
data class HttpResult(
    /** The HTTP status, or null when the connection itself failed. */
    val status: Int?,
    /** The `Retry-After` header in seconds, when present. */
    val retryAfterSeconds: Long? = null,
    val error: String? = null,
)
