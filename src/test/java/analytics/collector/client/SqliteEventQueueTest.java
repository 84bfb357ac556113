/*
 * Checks SqliteEventQueue's trimming and front-batch rules on small caps. Every row is created at
 * time 1 with the same 12-byte body, so only order, priority and context tell rows apart.
 */
package analytics.collector.client;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteEventQueueTest {
    private static final String BODY = "{\"x\":\"abcd\"}"; // 12 bytes

    private static SqliteEventQueue queue(String name, int maxCount, long maxBytes) {
        return new SqliteEventQueue(RuntimeEnvironment.getApplication(), name, maxCount, maxBytes);
    }

    private static void add(SqliteEventQueue q, String id, String context, boolean priority) {
        // The body builder ignores the sequence number, so every row's body is the same BODY.
        q.enqueue(id, context, priority, 1L, seq -> BODY);
    }

    private static List<String> ids(List<QueuedEvent> rows) {
        List<String> ids = new ArrayList<>();
        for (QueuedEvent row : rows) ids.add(row.getEventId());
        return ids;
    }

    @Test
    public void trimmingDropsOldestOrdinaryRowsAndKeepsPriorityRows() {
        SqliteEventQueue byCount = queue("count.db", 3, 1_000_000);
        add(byCount, "p", "{}", true);
        add(byCount, "n1", "{}", false);
        add(byCount, "n2", "{}", false);
        add(byCount, "n3", "{}", false);
        // The fourth insert goes over the 3-row cap. The oldest ordinary row, n1, is dropped,
        // while the priority row p stays even though it is older.
        assertEquals(List.of("p", "n2", "n3"), ids(byCount.frontBatch(10, 1_000)));

        SqliteEventQueue byBytes = queue("bytes.db", 100, 30);
        add(byBytes, "p", "{}", true);
        add(byBytes, "n1", "{}", false);
        add(byBytes, "n2", "{}", false);
        // The three 12-byte bodies total 36 bytes, over the 30-byte cap, so n1 is dropped.
        assertEquals(List.of("p", "n2"), ids(byBytes.frontBatch(10, 1_000)));
        // 24 is exactly two 12-byte bodies, so the byte total shown here matches the body lengths.
        assertEquals(24, byBytes.totalBytes());

        SqliteEventQueue onlyPriority = queue("priority.db", 2, 1_000_000);
        add(onlyPriority, "p1", "{}", true);
        add(onlyPriority, "p2", "{}", true);
        add(onlyPriority, "p3", "{}", true);
        // With only priority rows there is nothing to trim, so the count goes past the cap of 2.
        assertEquals(3, onlyPriority.size());
    }

    @Test
    public void frontBatchStopsAtANewContextOrTheByteLimit() {
        SqliteEventQueue q = queue("front.db", 100, 1_000_000);
        add(q, "a1", "{\"s\":1}", false);
        add(q, "a2", "{\"s\":1}", false);
        add(q, "a3", "{\"s\":1}", false);
        add(q, "b1", "{\"s\":2}", false);
        // b1 has a different context, so the batch stops after a3.
        assertEquals(List.of("a1", "a2", "a3"), ids(q.frontBatch(10, 1_000)));
        // a1 and a2 make 24 bytes; adding a3 would make 36, which is over 35.
        assertEquals(List.of("a1", "a2"), ids(q.frontBatch(10, 35)));
        // The row limit of 2 cuts the batch before a3, even though bytes allow more.
        assertEquals(List.of("a1", "a2"), ids(q.frontBatch(2, 1_000)));
        assertEquals(List.of("a1"), ids(q.frontBatch(10, 5))); // the first row always goes
    }
}
