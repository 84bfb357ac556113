/*
 * Drains a persistent event queue to the collector, either in batches or one event at a time, and
 * reacts to each HTTP outcome by deleting rows, shrinking the batch target or scheduling a
 * backoff. flushBatch and sendEvent both check the shared nextSendTimeMs window and the device
 * fields first. They then build a payload, gzip it and post it through the transport, after which
 * handleResponse updates failureCount, batchSize and nextSendTimeMs. Rows are deleted only on a
 * 200, a 400 or a 413 for a single batched row, so every other outcome leaves them queued for a
 * later call.
 */
package analytics.collector.client

import android.util.Log
import io.garrivo.analytics.collector.EventQueue
import io.garrivo.analytics.collector.Transport
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Sends queued events by `POST /v1/events` and `POST /v1/event`, and owns all send-side
 * policy: gzip, headers, backoff, batch sizing, and response handling.
 */
internal class EventBatcher(
    private val queue: EventQueue,
    private val transport: Transport,
    private val apiKey: String,
    /** The current device payload fields, or null while the identity is still loading. */
    private val deviceFields: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: () -> Double = { Math.random() },
    private val limits: Limits = Limits(),
    private val log: (String) -> Unit = { Log.w("ExampleCollector", it) },
) {
    // The defaults give a 500-event, 1,000,000-byte batch, a 32,768-byte single-event cap, a
    // backoff from 5 s up to 10 min with ±30% jitter, and a seven-day retention window.
    data class Limits(
        /** The initial batch size target, in events. */
        val maxBatchEvents: Int = 500,
        /** The byte budget for one batch. */
        val maxBatchBytes: Int = 1_000_000,
        /** The per-event cap for single sends. Above it the event is not sent. */
        val maxSingleEventBytes: Int = 32_768,
        val initialBackoffMs: Long = 5_000,
        val maxBackoffMs: Long = 10 * 60 * 1000,
        val jitter: Double = 0.3,
        /** Events older than this are dropped from the queue. */
        val retentionMs: Long = 7 * 24 * 60 * 60 * 1000,
    )

    enum class SendResult {
        /** A batch was delivered and removed from the queue. */
        SENT,
        /** A batch was rejected by the server and dropped. */
        DROPPED,
        /** A batch was too large for the server; the batch size target was halved. */
        SPLIT,
        /** The send failed. Retry after the backoff. */
        RETRY_LATER,
        /** Nothing was sent — nothing queued, device not ready, or backing off. */
        SKIPPED,
    }

    // Counts consecutive failed sends since the last 200; it sets the backoff exponent and the
    // X-Send-Attempt header, and a 400 leaves it unchanged.
    private var failureCount = 0

    /** The batch size target: halved on a 413, reset on success. */
    private var batchSize = limits.maxBatchEvents

    // Epoch millis before which both send paths return SKIPPED; 0 means no backoff is pending.
    @Volatile
    private var nextSendTimeMs = 0L

    /** True while sends are backing off after a failure. */
    @Volatile
    var isBackingOff = false
        private set

    /** The delay until the next attempt: the larger of the jittered [delayMs] and the remaining backoff. */
    fun retryDelay(delayMs: Long): Long = maxOf(applyJitter(delayMs), nextSendTimeMs - clock())

    /**
     * Sends one batch by `POST /v1/events` and applies the response.
     */
    fun flushBatch(): SendResult {
        val now = clock()
        // Drop events past the retention window.
        val expired = queue.pruneOld(now - limits.retentionMs)
        // Expiry runs before the backoff check, so old events are pruned even while sends are
        // paused.
        if (expired > 0) log("Dropped $expired events older than 7 days")
        if (now < nextSendTimeMs) return SendResult.SKIPPED

        // Until device fields exist nothing is sent, and the rows stay queued for a later call.
        val fields = deviceFields() ?: return SendResult.SKIPPED

        // Keep 80 KiB of the byte budget in reserve.
        val rows = queue.frontBatch(
            batchSize,
            limits.maxBatchBytes - 81_920,
        )
        // With the defaults, rows holds at most batchSize events within 1,000,000 − 81,920 =
        // 918,080 bytes; an empty result also clears the backoff flag.
        if (rows.isEmpty()) {
            // An empty queue ends the backoff.
            isBackingOff = false
            return SendResult.SKIPPED
        }
        val json = BatchPayloadBuilder.buildBatch(rows, fields, now)
        val body = compress(json)
        // The queue-age header is taken from the creation time of the last peeked row.
        val headers = buildHeaders(createdAtMs = rows.last().createdAtMs, now = now)

        val result = transport.post("/v1/events", body, headers)
        // Only a SENT outcome that leaves fewer than maxBatchEvents rows queued clears
        // isBackingOff, so a large backlog keeps the flag set even after a success.
        val outcome = handleResponse(rows, result, singleEvent = false)
        // A successful send that leaves less than a full batch queued ends the backoff.
        if (outcome == SendResult.SENT && queue.size() < limits.maxBatchEvents) {
            isBackingOff = false
        }
        return outcome
    }

    /**
     * Sends one event immediately via `POST /v1/event`. Ignores the batch
     * target but still honors the backoff window.
     */
    fun sendEvent(rowId: Long): SendResult {
        val now = clock()
        // Unlike flushBatch, this path does not prune expired rows, and an unknown row id yields
        // SKIPPED.
        if (now < nextSendTimeMs) return SendResult.SKIPPED

        val fields = deviceFields() ?: return SendResult.SKIPPED
        val row = queue.getEvent(rowId) ?: return SendResult.SKIPPED

        val json = BatchPayloadBuilder.buildSingle(row, fields, now)
        // The cap is checked on the uncompressed UTF-8 JSON; an oversized event returns SKIPPED
        // and stays in the queue.
        if (json.toByteArray().size > limits.maxSingleEventBytes) {
            return SendResult.SKIPPED
        }
        val body = compress(json)
        val result = transport.post(
            "/v1/event", body,
            buildHeaders(createdAtMs = row.createdAtMs, now = now),
        )
        // Passing singleEvent makes a 413 return SKIPPED instead of shrinking batchSize.
        return handleResponse(listOf(row), result, singleEvent = true)
    }

    /** Applies the response to the sent rows and returns the outcome. */
    private fun handleResponse(
        rows: List<QueuedEvent>,
        response: HttpResult,
        singleEvent: Boolean,
    ): SendResult = when (response.status) {
        // Success clears all backoff timing; isBackingOff itself is cleared only by flushBatch,
        // not here.
        200 -> {
            queue.deleteByRowIds(rows.map { it.rowId })
            failureCount = 0
            nextSendTimeMs = 0L
            // Back to the full batch target after any shrink.
            batchSize = limits.maxBatchEvents
            SendResult.SENT
        }
        400 -> {
            // A 400 deletes the rows without touching failureCount or the backoff window.
            log("Collector rejected ${rows.size} events (400): ${response.error}")
            queue.deleteByRowIds(rows.map { it.rowId })
            SendResult.DROPPED
        }
        413 -> when {
            singleEvent -> SendResult.SKIPPED
            rows.size > 1 -> {
                // Halve the batch size target; the rows stay queued.
                batchSize = rows.size / 2
                SendResult.SPLIT
            }
            else -> {
                // A single event over the body limit can never be delivered.
                log("Collector refused an event as too large (413): ${response.error}")
                queue.deleteByRowIds(rows.map { it.rowId })
                SendResult.DROPPED
            }
        }
        else -> {
            // Connection failure (null status) or any other status: back off and retry.
            if (response.status == 401) {
                log("Collector rejected the API key (401): ${response.error}")
            }
            // Connection failures arrive here with a null status, as do 401, 429 and 5xx; all of
            // them extend the backoff window and leave the rows queued.
            scheduleBackoff(response.retryAfterSeconds)
            SendResult.RETRY_LATER
        }
    }

    /** Sets the next send time from the jittered backoff or the server's Retry-After, whichever is later. */
    private fun scheduleBackoff(retrySeconds: Long?) {
        // base is read before failureCount++, so the first failure waits about initialBackoffMs,
        // and the attempt number in the header rises afterwards.
        val base = nextBackoffMs()
        failureCount++
        val jittered = applyJitter(base)
        // Example: a Retry-After of 120 with a jittered 5,600 ms gives max(5,600, 120,000) =
        // 120,000 ms.
        val retryAfterMs = (retrySeconds ?: 0) * 1000
        nextSendTimeMs = clock() + maxOf(jittered, retryAfterMs)
        isBackingOff = true
    }

    /** The initial backoff doubles per failure, capped at the maximum backoff. */
    private fun nextBackoffMs(): Long {
        // The guard also keeps the shift small: Long shl uses only the low six bits of its count,
        // so a count of 64 would wrap back to initialBackoffMs.
        if (failureCount >= 20) return limits.maxBackoffMs
        // Example: 5,000 shl 6 = 320,000, while shl 7 = 640,000 is capped to 600,000.
        val exponential = limits.initialBackoffMs shl failureCount
        return minOf(exponential, limits.maxBackoffMs)
    }

    private fun applyJitter(delayMs: Long): Long {
        // random() in [0, 1) gives an offset in [−0.3, 0.3) with the default jitter; a random
        // value of 0.75 turns 5,000 ms into 5,000 × 1.15 = 5,750.
        val offset = limits.jitter * (2 * random() - 1)
        return (delayMs * (1 + offset)).toLong()
    }

    // X-Queue-Age is in whole seconds and is clamped at zero for a creation time in the future;
    // now 10,500 with createdAt 4,000 gives 6.
    private fun buildHeaders(createdAtMs: Long, now: Long): Map<String, String> = mapOf(
        "Content-Type" to "application/json",
        "Content-Encoding" to "gzip",
        "X-Api-Key" to apiKey,
        "X-Send-Attempt" to (failureCount + 1).toString(),
        "X-Queue-Age" to ((now - createdAtMs) / 1000).coerceAtLeast(0).toString(),
    )

    companion object {
        /** Gzips the UTF-8 bytes of [text]. */
        fun compress(text: String): ByteArray {
            val stream = ByteArrayOutputStream()
            // use closes the gzip stream, which writes the trailer, before the bytes are read
            // below; reading them earlier would yield a truncated archive.
            GZIPOutputStream(stream).use { it.write(text.toByteArray()) }
            return stream.toByteArray()
        }
    }
}
