/*
 * Converts a JSONObject to a Bundle and a Bundle back to a JSONObject, recursing through nested
 * objects and arrays with fromJsonValue and toJsonValue. JSON null becomes a null String entry,
 * and a null Bundle value becomes JSONObject.NULL. Integer, Long and other Number values become
 * int, long and double entries. A JSON array becomes an ArrayList that is stored as a
 * Serializable.
 */
package com.zenbevio.unitysocial.data;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Converts between JSON and Bundles: a nested object becomes a Bundle and an array an ArrayList
 * (of the converted items); back to JSON, any Bundle, Collection or array converts.
 */
public final class BundleConverter {
    private BundleConverter() {}

    public static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted first, so a nested object arrives as a Bundle and an array
            // as an ArrayList.
            Object value = fromJsonValue(json.get(key));
            if (value == null) {
                // putString with null keeps the key in the Bundle, so toJson later writes it back
                // as JSONObject.NULL.
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                // A Number type not matched above, such as a Double like 2.5, is stored as a
                // double.
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else {
                // Only an ArrayList can reach this branch, because fromJsonValue returns null, a
                // Bundle, an ArrayList or a JSON primitive, and every primitive is matched above.
                bundle.putSerializable(key, (ArrayList<?>) value);
            }
        }
        return bundle;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        // JSONObject.NULL is a single sentinel object, so an identity comparison finds it.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toBundle((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Items are converted one by one, so a nested array becomes a nested ArrayList and a
            // JSON null becomes a null item.
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Bundle.get is deprecated, but it returns a value of any type, which the per-key loop needs.
     */
    @SuppressWarnings("deprecation")
    public static JSONObject toJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, toJsonValue(bundle.get(key)));
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            // JSONObject.put with a null value removes the key, so null is mapped to
            // JSONObject.NULL to keep the key in the output.
            return JSONObject.NULL;
        }
        if (value instanceof Bundle) {
            return toJson((Bundle) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Both primitive and object arrays are read through java.lang.reflect.Array, so an int[]
        // of {1, 2} becomes the JSONArray [1, 2].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        // Strings, numbers and booleans are passed to JSONObject unchanged.
        return value;
    }
}
