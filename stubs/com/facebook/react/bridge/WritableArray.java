/*
 * Stand-in for React Native's WritableArray (outside code, not served here): a JS array a native
 * module builds. Implemented by JavaOnlyArray.
 */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushNull();
}
