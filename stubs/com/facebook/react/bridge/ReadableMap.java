/*
 * Stand-in for React Native's ReadableMap (outside code, not served here): a JS object as a
 * native module reads it. Implemented by JavaOnlyMap.
 */
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();
}
