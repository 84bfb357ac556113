package analytics.collector.client

/**
 * An event stored in the durable queue. The queue is ordered by [rowId].
 */
data class QueuedEvent(
    /** SQLite row id. */
    val rowId: Long,
    /** The event id. */
    val eventId: String,
    /** The context fields, as a JSON object. */
    val context: String,
    /** The event body fields. */
    val body: String,
    /** Event size in bytes. */
    val sizeBytes: Int,
    val priority: Boolean,
    val createdAtMs: Long,
)
