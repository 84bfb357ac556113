/*
 * Stand-in for React Native's ReadableArray (outside code, not served here): a JS array as a
 * native module reads it. Implemented by JavaOnlyArray.
 */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    String getString(int index);
}
