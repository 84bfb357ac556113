/*
 * Robolectric tests that drive RecordingManagerModule the way JS calls it and check what it
 * answers. setUp reports an ARM CPU and builds a live activity. registeredModule then initializes
 * UnitySocial on that activity and takes the module from the current React context, keeping that
 * context for the emitted events. Callback answers collect in calls and promise results in
 * JsPromise. Each test reads the newest answer, so the order of calls matters. Besides the happy
 * path, the tests check the BundleConverter round trip and the exact error text for unknown
 * sessions and a failed merge.
 */
package com.zenbevio.unitysocial.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.UnitySocial;
import com.zenbevio.unitysocial.data.BundleConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingManagerModuleTest {
    /**
     * Holds an int, a string, an explicit null, a nested object with a boolean and a fractional
     * number, and an array mixing a string, an object and a nested array, so each converter
     * direction meets every kind of value.
     */
    private static final String NESTED =
            "{\"level\":3,\"name\":\"run\",\"gone\":null,\"stats\":{\"ok\":true,\"score\":2.5,"
                    + "\"tags\":[\"a\",{\"x\":1},[7]]}}";

    private Activity activity;
    private ReactApplicationContext context;
    /**
     * Each callback invocation's argument array, in arrival order. JUnit makes a new test instance
     * per test, so this list and promise start empty in every test.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final Callback callback = args -> calls.add(args);
    /**
     * Both fields are overwritten on each settle and never cleared by the module, so a step reads
     * whatever settled last on this promise.
     */
    private final JsPromise promise = new JsPromise();

    /** The JS side of a promise: keeps how it settled. */
    private static class JsPromise implements Promise {
        Object resolved;
        Throwable rejected;

        @Override
        public void resolve(Object value) {
            resolved = value;
        }

        @Override
        public void reject(Throwable throwable) {
            rejected = throwable;
        }
    }

    @Before
    public void setUp() {
        // The recorder runs on ARM only, which the module checks.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        // setup() takes the activity through create, start and resume before
        // UnitySocial.createInstance receives it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The recording module as the UnitySocial implementation registered it with the React host. */
    private RecordingManagerModule registeredModule() {
        UnitySocial social = UnitySocial.createInstance(activity);
        social.initialize(activity, "game-1");
        // Sets the context field as a side effect; the first test later reads its emitted events,
        // so this call must come first.
        context = ReactApplicationContext.getCurrent();
        return context.getNativeModule(RecordingManagerModule.class);
    }

    /** Records a session through JS calls and returns its id (the last of getSessions). */
    private String record(RecordingManagerModule module) {
        // Runs the whole lifecycle in the order JS would: initialize, start, pause, resume, stop.
        module.initialize();
        module.startRecording();
        module.pauseRecording();
        module.resumeRecording();
        module.stopRecording();
        // Cleared so that index 0 below is the getSessions answer, with [0] the error slot and [1]
        // the array.
        calls.clear();
        module.getSessions(callback);
        ReadableArray sessions = (ReadableArray) calls.get(0)[1];
        // Takes the last entry as the session just recorded, which holds only if getSessions lists
        // sessions in creation order.
        return sessions.getString(sessions.size() - 1);
    }

    private Object[] lastCall() {
        return calls.get(calls.size() - 1);
    }

    // JS plays the recording module as the implementation registered it.
    @Test
    public void recordingCallsAnswerAndRecorderEventsReachJs() throws Exception {
        RecordingManagerModule module = registeredModule();
        // True here because setUp set Build.CPU_ABI to an ARM value.
        assertEquals(true, module.getConstants().get("sdkSupportsReplays"));

        String id = record(module);
        List<String> names = new ArrayList<>();
        // Each emitted event is a pair of event name and payload map.
        for (Object[] event : context.getEmittedEvents()) {
            names.add((String) event[0]);
            if ("readyForRecording".equals(event[0])) {
                assertTrue(((ReadableMap) event[1]).getBoolean("enabled"));
            }
        }
        assertTrue(names.toString(), names.containsAll(
                List.of("readyForRecording", "recordingStarted", "recordingStopped")));
        // indexOf finds the first occurrence, so this checks that the first start precedes the
        // first stop.
        assertTrue(names.indexOf("recordingStarted") < names.indexOf("recordingStopped"));

        module.mergeSession(id, "SCREEN", callback);
        // A null error slot means success; slot 1 then holds the merged file's path.
        assertNull(lastCall()[0]);
        String merged = (String) lastCall()[1];
        assertTrue(merged, new File(merged).exists());
        module.getVideoProperties(merged, callback);
        assertTrue(((ReadableMap) lastCall()[1]).hasKey("created_at"));

        module.getThumbnailForSession(id, callback);
        assertTrue(new File(((String) lastCall()[1]).substring("file://".length())).exists());
        module.getSessionMovieIdentifier(id, callback);
        assertEquals("SCREEN", lastCall()[1]);
        module.getSessionCameraIdentifier(id, callback);
        // Only the screen was recorded and merged, so the camera identifier is UNKNOWN.
        assertEquals("UNKNOWN", lastCall()[1]);

        // NESTED goes JSON to Bundle through BundleConverter, then to a ReadableMap, so the stored
        // data keeps nested maps and arrays.
        ReadableMap sessionData = Arguments.fromBundle(BundleConverter.toBundle(new JSONObject(NESTED)));
        module.mergeSessionData(id, sessionData, promise);
        assertNull(promise.rejected);
        module.getSessionData(id, promise);
        ReadableMap stats = ((ReadableMap) promise.resolved).getMap("stats");
        assertEquals(2.5, stats.getDouble("score"), 0);
        assertEquals("a", stats.getArray("tags").getString(0));
        module.getSessionMetadata(id, callback);
        assertEquals(id, ((ReadableMap) lastCall()[1]).getString("session_id"));
        // getSessionMetadata answers with three arguments: error, metadata carrying session_id,
        // and the merged session data, where level 3 comes from NESTED.
        assertEquals(3, ((ReadableMap) lastCall()[2]).getInt("level"));

        module.getDeviceFingerprint(promise);
        assertEquals(Build.MODEL, ((ReadableMap) promise.resolved).getString("model"));
        module.submitCustomSettings(sessionData, promise);
        assertEquals(true, promise.resolved);
    }

    @Test
    public void bundleConverterKeepsNestedObjectsAndArraysBothWays() throws Exception {
        // toBundle keeps ints as ints and an explicit null as a present key. A nested object
        // becomes a Bundle, and an array becomes a serializable List whose objects are Bundles and
        // whose arrays are Lists.
        Bundle bundle = BundleConverter.toBundle(new JSONObject(NESTED));
        assertEquals(3, bundle.getInt("level"));
        assertTrue(bundle.containsKey("gone"));
        Bundle stats = bundle.getBundle("stats");
        assertTrue(stats.getBoolean("ok"));
        List<?> tags = (List<?>) stats.getSerializable("tags");
        assertEquals(1, ((Bundle) tags.get(1)).getInt("x"));
        assertEquals(List.of(7), tags.get(2));

        // toJson reverses each case: the null key comes back as JSON null and the Lists as
        // JSONArrays.
        JSONObject back = BundleConverter.toJson(bundle);
        assertTrue(back.isNull("gone"));
        assertEquals("run", back.getString("name"));
        JSONArray backTags = back.getJSONObject("stats").getJSONArray("tags");
        assertEquals("a", backTags.getString(0));
        assertEquals(1, backTags.getJSONObject(1).getInt("x"));
        assertEquals(7, backTags.getJSONArray(2).getInt(0));
        assertEquals(2.5, back.getJSONObject("stats").getDouble("score"), 0);

        // A Bundle from the JS side or the implementation carries typed arrays.
        Bundle typed = new Bundle();
        typed.putStringArray("flags", new String[] {"f1", "f2"});
        typed.putIntArray("sizes", new int[] {4});
        JSONObject typedJson = BundleConverter.toJson(typed);
        assertEquals("f2", typedJson.getJSONArray("flags").getString(1));
        assertEquals(4, typedJson.getJSONArray("sizes").getInt(0));
    }

    @Test
    public void unknownSessionAndUnmergeableItemTakeTheErrorPath() throws Exception {
        RecordingManagerModule module = registeredModule();
        String id = record(module);

        module.mergeSession("no-such-id", "SCREEN", callback);
        // For an unknown id the callback gets a single argument, the error text, with no result
        // slot.
        assertEquals(1, lastCall().length);
        assertEquals("Invalid session ID: no-such-id", lastCall()[0]);
        // No camera item was recorded, so this merge takes the failure branch and only the message
        // prefix is fixed.
        module.mergeSession(id, "CAMERA", callback);
        assertTrue((String) lastCall()[0], ((String) lastCall()[0]).startsWith("Merge failed with error: "));
        module.getSessionMetadata("no-such-id", callback);
        assertEquals("Invalid session ID: no-such-id", lastCall()[0]);
        module.getThumbnailForSession("no-such-id", callback);
        assertEquals("Error getting thumbnail for session no-such-id", lastCall()[0]);

        WritableMap data = Arguments.createMap();
        data.putString("k", "v");
        module.mergeSessionData("no-such-id", data, promise);
        assertEquals("No session found with ID: no-such-id", promise.rejected.getMessage());
        // Reset so the next assertion sees only getSessionData's rejection.
        promise.rejected = null;
        module.getSessionData("no-such-id", promise);
        assertEquals("Failed to get session with ID: no-such-id", promise.rejected.getMessage());
        // Nothing resolved this promise during this test, so resolved is still null.
        assertNull(promise.resolved);
    }
}
