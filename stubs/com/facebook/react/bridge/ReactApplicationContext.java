/*
 * Stand-in for React Native's ReactApplicationContext (outside code, not served here): the React
 * host as the native side sees it. It keeps the native modules the app registers, so a run can play
 * JS by calling them, and keeps (and logs) each event emitted to JS as a {name, data} pair.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private static final String TAG = "ReactNative";
    private static ReactApplicationContext sCurrent;

    private final Map<String, ReactContextBaseJavaModule> mNativeModules = new LinkedHashMap<>();
    private final List<Object[]> mEmittedEvents = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
        sCurrent = this;
    }

    /** The context of the app that runs now (the last one created), as the JS side reaches it. */
    public static ReactApplicationContext getCurrent() {
        return sCurrent;
    }

    public synchronized void addNativeModule(ReactContextBaseJavaModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public synchronized <T> T getNativeModule(Class<T> moduleClass) {
        for (ReactContextBaseJavaModule module : mNativeModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public synchronized ReactContextBaseJavaModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public synchronized Collection<ReactContextBaseJavaModule> getNativeModules() {
        return new ArrayList<>(mNativeModules.values());
    }

    /** Sends an event to JS. */
    public synchronized void emit(String eventName, Object data) {
        Log.i(TAG, "JS event " + eventName + ": " + data);
        mEmittedEvents.add(new Object[] {eventName, data});
    }

    /** The events emitted so far, each as {name, data}, in order. */
    public synchronized List<Object[]> getEmittedEvents() {
        return new ArrayList<>(mEmittedEvents);
    }

    /** Runs the task on the UI thread: at once when already there. */
    public void runOnUiQueueThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
