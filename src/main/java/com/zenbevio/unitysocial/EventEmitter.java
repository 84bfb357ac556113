package com.zenbevio.unitysocial;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.logging.Logger;

/**
 * Sends events from the native modules to the JS side through the React context, once the
 * UnitySocial implementation has set it; events sent before that are dropped.
 */
public class EventEmitter {
    private static final EventEmitter sInstance = new EventEmitter();

    private volatile ReactApplicationContext mReactContext;

    public static EventEmitter getInstance() {
        return sInstance;
    }

    public void setReactContext(ReactApplicationContext context) {
        mReactContext = context;
    }

    public void sendEvent(String name, WritableMap data) {
        emit(name, data);
    }

    public void emit(String name, WritableMap data) {
        ReactApplicationContext context = mReactContext;
        if (context == null) {
            Logger.warn("No React context yet, dropping event %s", name);
            return;
        }
        context.emit(name, data);
    }
}
