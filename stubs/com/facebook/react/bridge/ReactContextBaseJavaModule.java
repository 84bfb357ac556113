/*
 * Stand-in for React Native's ReactContextBaseJavaModule (outside code, not served here): a native
 * module JS can call, holding the React context it was made with.
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public abstract String getName();

    /** Constants JS reads from the module; none unless the module says so. */
    public Map<String, Object> getConstants() {
        return null;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }
}
