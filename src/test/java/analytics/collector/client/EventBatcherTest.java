/*
 * Drives EventBatcher against a real SqliteEventQueue and a fake Transport, all under Robolectric.
 * The fake un-gzips each body, records how many events it carried, keeps the headers and returns
 * the next scripted answer. Time comes from the mutable now field and randomness from a constant
 * 0.5, so each test moves the clock by hand and checks SendResult values, queue size and the list
 * of sent counts.
 */
package analytics.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.collector.client.EventBatcher.SendResult;
import io.garrivo.analytics.collector.Transport;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** EventBatcher over a real SqliteEventQueue and a fake Transport that answers as scripted. */
@RunWith(RobolectricTestRunner.class)
public class EventBatcherTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Answers are used up in order; remove throws if the batcher makes more requests than were
     * scripted, which fails the test.
     */
    private final Deque<HttpResult> answers = new ArrayDeque<>();
    /** The number of events in each request, 1 for a single send. */
    private final List<Integer> sent = new ArrayList<>();
    private Map<String, String> lastHeaders;
    /**
     * A fixed starting time that tests move forward directly; the batcher reads it through the
     * clock lambda.
     */
    private long now = 1_700_000_000_000L;
    private SqliteEventQueue queue;
    private EventBatcher batcher;

    @Before
    public void setUp() {
        // The queue is capped at 10_000 rows and 5L << 20 = 5_242_880 bytes.
        queue = new SqliteEventQueue(RuntimeEnvironment.getApplication(), "batcher.db", 10_000, 5L << 20);
        Transport transport = (path, body, headers) -> {
            try {
                JSONObject json = new JSONObject(new String(
                        new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8));
                // The batch path "/v1/events" counts the events array; any other path is a
                // single-event send and counts as 1.
                sent.add(path.equals("/v1/events") ? json.getJSONArray("events").length() : 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            lastHeaders = headers;
            return answers.remove();
        };
        // random 0.5 means no jitter.
        batcher = new EventBatcher(queue, transport, "ac-key", () -> "\"device_id\":\"d1\"", () -> now, () -> 0.5,
                new EventBatcher.Limits(500, 1_000_000, 32_768, 5_000, 600_000, 0.3, 7 * DAY), msg -> Unit.INSTANCE);
    }

    private long add(long createdAtMs) {
        // Each row shares the same context; the body builder puts the queue's sequence number into
        // the body. The returned row id lets tests look up or send a single row.
        return queue.enqueue("e", "{\"user_id\":\"u\"}", false, createdAtMs, seq -> "{\"event_index\":" + seq + "}").getRowId();
    }

    private static HttpResult answer(Integer status, Long retryAfter) {
        return new HttpResult(status, retryAfter, null);
    }

    @Test
    public void okDeletesBadRequestDropsTooLargeHalvesTheBatch() {
        add(now); add(now); add(now);
        answers.add(answer(200, null));
        // A 200 deletes every row in the batch.
        assertEquals(SendResult.SENT, batcher.flushBatch());
        assertEquals(0, queue.size());

        add(now); add(now);
        answers.add(answer(400, null));
        // A 400 drops the batch: its rows are deleted without being sent again.
        assertEquals(SendResult.DROPPED, batcher.flushBatch());
        assertEquals(0, queue.size());

        long single = add(now);
        add(now); add(now); add(now);
        answers.add(answer(413, null));
        answers.add(answer(413, null));
        answers.add(answer(413, null));
        // Each 413 halves the target batch size for the next flush.
        assertEquals(SendResult.SPLIT, batcher.flushBatch());   // 4 rows -> target 2
        assertEquals(SendResult.SPLIT, batcher.flushBatch());   // 2 rows -> target 1
        // Once a single row is still too large it is dropped, which is why the oldest row, single,
        // is gone afterwards.
        assertEquals(SendResult.DROPPED, batcher.flushBatch()); // 1 row can never fit
        assertEquals(3, queue.size());
        assertEquals(null, queue.getEvent(single));
        answers.add(answer(200, null));
        answers.add(answer(200, null));
        // The first success still sends one row. After it, the target goes back to full size, so
        // the last two rows go out together.
        assertEquals(SendResult.SENT, batcher.flushBatch());    // still 1, then the full target
        assertEquals(SendResult.SENT, batcher.flushBatch());
        // Traced: 3 sent, 2 dropped by the 400, then 4, 2 and 1 under 413, then 1 and 2 after
        // recovery.
        assertEquals(List.of(3, 2, 4, 2, 1, 1, 2), sent);
        assertEquals(0, queue.size());
        assertFalse(batcher.isBackingOff());
    }

    @Test
    public void failuresBackOffHonouringRetryAfter() {
        long row = add(now);
        answers.add(answer(503, 120L));
        // A 503 with Retry-After 120 starts a 120_000 ms back-off.
        assertEquals(SendResult.RETRY_LATER, batcher.flushBatch());
        assertTrue(batcher.isBackingOff());
        now += 60_000;
        // Still 60 s inside the window, so neither a flush nor a single send reaches the
        // transport, as the sent size of 1 confirms.
        assertEquals(SendResult.SKIPPED, batcher.flushBatch());
        assertEquals(SendResult.SKIPPED, batcher.sendEvent(row));
        // Reports the 60_000 ms that remain of the 120 s window.
        assertEquals(60_000, batcher.retryDelay(0));
        assertEquals(1, sent.size());

        now += 60_000;
        answers.add(answer(null, null)); // no connection: second failure waits 5 s << 1
        assertEquals(SendResult.RETRY_LATER, batcher.sendEvent(row));
        // At 9_999 ms after the second failure the 10_000 ms wait has not yet passed; the next 1
        // ms ends it.
        now += 9_999;
        assertEquals(SendResult.SKIPPED, batcher.flushBatch());
        now += 1;
        answers.add(answer(200, null));
        assertEquals(SendResult.SENT, batcher.flushBatch());
        // Attempt 3 follows the two failed tries. The queue age is 60_000 + 60_000 + 9_999 + 1 =
        // 130_000 ms since the row was created, sent as "130" seconds.
        assertEquals("3", lastHeaders.get("X-Send-Attempt"));
        assertEquals("130", lastHeaders.get("X-Queue-Age"));
        assertFalse(batcher.isBackingOff());
        assertEquals(0, queue.size());
    }

    @Test
    public void rowsPastSevenDaysArePrunedEvenWhileBackingOff() {
        // Eight days old, this row is past the 7-day limit given in Limits.
        add(now - 8 * DAY);
        add(now - 6 * DAY);
        answers.add(answer(503, 3 * DAY / 1000));
        // The 8-day row is pruned before sending, so only the 6-day row is sent (sent is [1]) and
        // it stays queued after the 503.
        assertEquals(SendResult.RETRY_LATER, batcher.flushBatch());
        assertEquals(List.of(1), sent);
        assertEquals(1, queue.size());
        now += 2 * DAY;
        // Two days on, the remaining row is 8 days old. The 3-day Retry-After still blocks
        // sending, yet pruning runs and empties the queue.
        assertEquals(SendResult.SKIPPED, batcher.flushBatch());
        assertEquals(0, queue.size());
    }
}
