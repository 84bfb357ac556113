/*
 * Builds request bodies by splicing already-rendered JSON strings, merging context fields, the
 * caller's device fields, a sent_at timestamp and event data into one object.
 */
package analytics.collector.client

object BatchPayloadBuilder {
    private fun QueuedEvent.eventPayload(): CharSequence {
        return body
    }

    private fun sentAtPayload(sentAtMs: Long): String {
        val sentAt = TimestampFormatter.formatIso(sentAtMs)
        return "\"sent_at\":${JsonEncoder.quote(sentAt)}"
    }

    fun buildBatch(events: List<QueuedEvent>, deviceFields: String, sentAtMs: Long): String {
        // Each body is inserted whole as one array element. The events list must be non-empty,
        // because first() below throws otherwise.
        val eventPayload = events.joinToString(",", "\"events\":[", "]") { it.eventPayload() }
        return JsonEncoder.joinNonEmpty(
            JsonEncoder.stripBraces(events.first().context), // Only merge context fields of the first event, they are the same anyway.
            deviceFields,
            sentAtPayload(sentAtMs),
            eventPayload,
        )
    }

    fun buildSingle(event: QueuedEvent, deviceFields: String, sentAtMs: Long): String {
        return JsonEncoder.joinNonEmpty(
            JsonEncoder.stripBraces(event.context),
            deviceFields,
            sentAtPayload(sentAtMs),
            JsonEncoder.stripBraces(event.body),
        )
    }
}
