/*
 * Stand-in for React Native's WritableMap (outside code, not served here): a JS object a native
 * module builds. Implemented by JavaOnlyMap.
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putDouble(String key, double value);
}
