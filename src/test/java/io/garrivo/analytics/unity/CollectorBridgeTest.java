/*
 * Robolectric tests of CollectorBridge's static calls against a CollectorServer bound to a free
 * local port. Before each test, forgetCollector resets AnalyticsCollector's static singleton state
 * by reflection, and the server is started; it is stopped after. Each test initializes the bridge,
 * waits on the collector's executor for its first flush, then logs events and waits for the server
 * to read requests. Moving an activity to the background triggers a flush. The assertions show
 * priority events posted alone to /v1/event and the rest sent together as a gzip batch to
 * /v1/events.
 */
package io.garrivo.analytics.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import analytics.collector.client.AnalyticsCollector;
import analytics.collector.server.CollectorServer;
import analytics.collector.server.CollectorServer.Received;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Unity host's calls on CollectorBridge, with the collector server stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class CollectorBridgeTest {
    private CollectorServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs first so no executor, store or properties from an earlier test's application
        // survive into this one.
        forgetCollector();
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; getUrl then reports it.
        server = new CollectorServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeNeedsContextAndToken() throws Exception {
        // A null context, an empty token and a null token are each refused with false.
        assertFalse(CollectorBridge.initialize(null, "ac-token", server.getUrl(), null, 5_000, 30_000));
        assertFalse(CollectorBridge.initialize(context, "", server.getUrl(), null, 5_000, 30_000));
        assertFalse(CollectorBridge.initialize(context, null, server.getUrl(), null, 5_000, 30_000));
        // Not started: dropped, though "purchase" would be a default priority event.
        CollectorBridge.logEvent("purchase", null);
        // level_up is given as a priority event, so it is sent on its own without waiting for a
        // background flush.
        assertTrue(CollectorBridge.initialize(context, "ac-token", server.getUrl(), new String[] {"level_up"}, 5_000, 30_000));
        awaitFirstFlush();
        CollectorBridge.logEvent("level_up", null);
        List<Received> got = server.awaitRequests(1, 10_000);
        // Only one request arrives, which shows the purchase logged before initialize was never
        // queued.
        assertEquals(1, got.size());
        assertEquals("/v1/event", got.get(0).path);
        assertEquals("level_up", got.get(0).body.getString("event_name"));
        // The token is sent as the x-api-key header; the server lower-cases header names.
        assertEquals("ac-token", got.get(0).headers.get("x-api-key"));
    }

    @Test
    public void logEventQueuesAndSendsPriorityAloneAndOthersInGzipBatch() throws Exception {
        // The trailing slash on the base URL still yields exactly /v1/event, the only path the
        // server accepts besides /v1/events.
        assertTrue(CollectorBridge.initialize(context, "ac-token", server.getUrl() + "/", null, 5_000, 30_000));
        awaitFirstFlush();
        CollectorBridge.logEvent("level_end", "{\"score\":3,\"meta\":{\"path\":[1,{\"boss\":true}]}}");
        // Unparseable params do not drop the event: it is still batched, just without a params
        // field.
        CollectorBridge.logEvent("bad_params", "{oops");
        // With no priority list given, purchase goes out at once, so it is request 0 although
        // logged after level_end.
        CollectorBridge.logEvent("purchase", "{\"sku\":\"gems\"}");
        List<Received> got = server.awaitRequests(1, 10_000);
        assertEquals("/v1/event", got.get(0).path);
        JSONObject single = got.get(0).body;
        assertEquals("gems", single.getJSONObject("params").getString("sku"));
        assertTrue(single.has("sent_at") && single.has("device_id") && single.has("session_id"));

        // The background flush sends the two queued events. awaitRequests returns every request so
        // far, so the batch is at index 1.
        moveAppToBackground();
        got = server.awaitRequests(2, 10_000);
        Received batch = got.get(1);
        assertEquals("/v1/events", batch.path);
        // The batch is gzip-encoded; the server gunzips it before parsing.
        assertEquals("gzip", batch.headers.get("content-encoding"));
        assertEquals("android", batch.body.getString("platform"));
        assertTrue(batch.body.has("sent_at") && batch.body.has("device_id"));
        assertEquals(2, batch.body.getJSONArray("events").length());
        JSONObject levelEnd = batch.body.getJSONArray("events").getJSONObject(0);
        assertEquals("level_end", levelEnd.getString("event_name"));
        assertTrue(levelEnd.getJSONObject("params").getJSONObject("meta").getJSONArray("path").getJSONObject(1).getBoolean("boss"));
        JSONObject bad = batch.body.getJSONArray("events").getJSONObject(1);
        assertEquals("bad_params", bad.getString("event_name"));
        assertFalse(bad.has("params"));
    }

    @Test
    public void userIdAndPropertiesSetBeforeInitializeReachLaterEvents() throws Exception {
        // Set before initialize, while the collector is reset, yet both still reach the first
        // batch.
        CollectorBridge.setUserId("player-7");
        CollectorBridge.setUserProperty("tier", "gold");
        assertTrue(CollectorBridge.initialize(context, "ac-token", server.getUrl(), null, 5_000, 30_000));
        awaitFirstFlush();
        CollectorBridge.logEvent("a", null);
        moveAppToBackground();
        JSONObject first = server.awaitRequests(1, 10_000).get(0).body;
        assertEquals("player-7", first.getString("user_id"));
        assertEquals("gold", first.getJSONObject("global_properties").getString("tier"));

        // An empty user id is replaced by a generated 36-character hex-and-dash id, the UUID form,
        // and setting tier again overwrites it.
        CollectorBridge.setUserId("");
        CollectorBridge.setUserProperty("tier", "silver");
        CollectorBridge.logEvent("b", null);
        moveAppToBackground();
        JSONObject second = server.awaitRequests(2, 10_000).get(1).body;
        assertEquals("b", second.getJSONArray("events").getJSONObject(0).getString("event_name"));
        assertTrue(second.getString("user_id").matches("[0-9a-f-]{36}"));
        assertEquals("silver", second.getJSONObject("global_properties").getString("tier"));
    }

    @Test
    public void deviceIdIsNullUntilTheIdentifiersAreRead() throws Exception {
        // Before initialize no identifiers have been read.
        assertNull(CollectorBridge.getDeviceId());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-42");
        assertTrue(CollectorBridge.initialize(context, "ac-token", server.getUrl(), null, 5_000, 30_000));
        awaitFirstFlush();
        // No Play services here: neither the advertising ID nor the App Set ID, so ANDROID_ID.
        assertEquals("aid-42", CollectorBridge.getDeviceId());
    }

    /** Starts and stops an activity, the host's move to background, which triggers a flush. */
    private static void moveAppToBackground() {
        // setup() starts and resumes a new activity; pause() and stop() then take it to the
        // background.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
    }

    /** Waits until the collector's thread has read the identifiers and run its first flush. */
    private static void awaitFirstFlush() throws Exception {
        ((ExecutorService) field("executor").get(null)).submit(() -> {}).get(10, TimeUnit.SECONDS);
    }

    /**
     * AnalyticsCollector is a singleton whose database goes with each test's application, so each
     * test starts from an uninitialized collector.
     */
    @SuppressWarnings("unchecked")
    private static void forgetCollector() throws Exception {
        ExecutorService executor = (ExecutorService) field("executor").get(null);
        // The executor is null before any initialize. Otherwise the previous test's thread is
        // stopped so it cannot touch this test's state.
        if (executor != null) executor.shutdownNow();
        // The static fields are cleared to null and zero, so the next initialize starts with no
        // store, identity, activity count or pause time.
        field("store").set(null, null);
        field("identity").set(null, null);
        field("startedActivityCount").setInt(null, 0);
        field("pauseTimeMs").setLong(null, 0L);
        ((Map<String, String>) field("globalProperties").get(null)).clear();
        ((AtomicBoolean) field("flushScheduled").get(null)).set(false);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField reaches private fields; setAccessible allows the reads and writes, and
        // get(null) works because the fields are static.
        Field f = AnalyticsCollector.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
