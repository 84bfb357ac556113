/*
 * Every entry point wraps the collector singleton in a catch-all, so no exception reaches the
 * caller: a failure is logged and becomes false, null or nothing. Event parameters arrive as a
 * JSON string and are turned into nested maps and lists before tracking. Empty user IDs and
 * property values are sent as null.
 */
package io.garrivo.analytics.unity;

import analytics.collector.client.AnalyticsCollector;
import analytics.collector.client.CollectorConfig;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points called from Unity that forward to the native collector.
 */
public final class CollectorBridge {

    /**
     * Returns false without touching the collector when the context or token is missing or the
     * token is empty; any exception during configuration or initialization also yields false.
     */
    public static boolean initialize(Context context, String appToken, String serverUrl,
                                     String[] priorityNames, long flushIntervalMs, long maxBatchSize) {
        try {
            if (context == null || appToken == null || appToken.isEmpty()) return false;

            // A null array falls back to the collector's default priority events; a given array
            // keeps its order and drops duplicate names.
            Set<String> priorities = (priorityNames != null)
                    ? new LinkedHashSet<>(Arrays.asList(priorityNames))
                    : CollectorConfig.DEFAULT_PRIORITY_EVENTS;

            CollectorConfig config = new CollectorConfig(
                    appToken,
                    (serverUrl != null && !serverUrl.isEmpty())
                            ? serverUrl
                            : CollectorConfig.DEFAULT_ENDPOINT,
                    priorities,
                    flushIntervalMs,
                    maxBatchSize);

            AnalyticsCollector.INSTANCE.initialize(context, config);
            return true;
        } catch (Throwable t) {
            Log.e("AcmeCollector", "Failed to initialize the collector from Unity", t);
            return false;
        }
    }

    public static void logEvent(String name, String paramsJson) {
        try {
            Map<String, Object> parameters = null;
            if (paramsJson != null && !paramsJson.isEmpty()) {
                try {
                    parameters = toMap(new JSONObject(paramsJson));
                } catch (JSONException e) {
                    // Bad JSON loses the params, not the event itself.
                    Log.w("AcmeCollector", "Dropped unreadable params of event \"" + name + "\" from Unity", e);
                    parameters = null;
                }
            }
            // Parameters are null here when the JSON was absent, empty or unreadable, so the event
            // is still tracked.
            AnalyticsCollector.INSTANCE.trackEvent(name, parameters);
        } catch (Throwable t) {
            Log.e("AcmeCollector", "Failed to log event \"" + name + "\" from Unity", t);
        }
    }

    public static void setUserId(String value) {
        try {
            AnalyticsCollector.INSTANCE.setUserId(nonEmpty(value));
        } catch (Throwable t) {
            Log.e("AcmeCollector", "Failed to set the user ID from Unity", t);
        }
    }

    public static void setUserProperty(String key, String value) {
        try {
            AnalyticsCollector.INSTANCE.setGlobalProperty(key, nonEmpty(value));
        } catch (Throwable t) {
            Log.e("AcmeCollector", "Failed to set a user property from Unity", t);
        }
    }

    public static String getDeviceId() {
        try {
            // Any failure while reading the ID yields null, and nothing is logged.
            return AnalyticsCollector.getDeviceId();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Empty strings become null. */
    private static String nonEmpty(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    // ===== JSON (event parameters only) → Map =====

    private static Map<String, Object> toMap(JSONObject json) {
        // LinkedHashMap keeps the keys in the order the JSONObject iterates them.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(json.opt(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) {
        // JSONObject.NULL becomes a plain Java null; numbers, strings and booleans pass through
        // unchanged.
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        return value;
    }

    private static List<Object> toList(JSONArray array) {
        // Elements are converted one by one through unwrap, so [{"a":1}] gives a list holding a
        // map from a to 1.
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.opt(i)));
        }
        return list;
    }
}
