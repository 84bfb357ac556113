/*
 * Stand-in for React Native's ReadableMapKeySetIterator (outside code, not served here).
 */
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
