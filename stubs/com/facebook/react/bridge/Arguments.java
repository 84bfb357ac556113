/*
 * Stand-in for React Native's Arguments (outside code, not served here): makes JS maps and arrays
 * and converts them to and from Bundles. In a Bundle a JS object is a Bundle and a JS array an
 * ArrayList; from a Bundle, any List or array becomes a JS array.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : ((JavaOnlyMap) readableMap).values.entrySet()) {
            String key = entry.getKey();
            Object value = toBundleValue(entry.getValue());
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Integers are stored with putInt here, whereas React Native's toBundle stores
                // every JS number with putDouble, so getInt on such a key behaves differently.
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else {
                bundle.putSerializable(key, (ArrayList<?>) value);
            }
        }
        return bundle;
    }

    private static Object toBundleValue(Object value) {
        if (value instanceof JavaOnlyMap) {
            return toBundle((JavaOnlyMap) value);
        }
        if (value instanceof JavaOnlyArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : ((JavaOnlyArray) value).values) {
                list.add(toBundleValue(item));
            }
            return list;
        }
        return value;
    }

    @SuppressWarnings("deprecation")
    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            map.values.put(key, toJsValue(bundle.get(key)));
        }
        return map;
    }

    private static Object toJsValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Integer || value instanceof Double) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        JavaOnlyArray array = new JavaOnlyArray();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                array.values.add(toJsValue(item));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                array.values.add(toJsValue(Array.get(value, i)));
            }
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
        return array;
    }
}
