/*
 * Stand-in for React Native's Callback (outside code, not served here): a JS function handed to a
 * native module; the caller (JS side) decides what invoke does.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
