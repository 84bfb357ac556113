/*
 * Stand-in for React Native's Promise (outside code, not served here): the JS promise a native
 * module settles, in the forms the modules call.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
