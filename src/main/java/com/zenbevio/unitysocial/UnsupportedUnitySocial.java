/*
 * Implements UnitySocial for devices where the SDK cannot run. isReady and isSupported are always
 * false, getEntryPointState returns an empty map, and every other operation does nothing. Only the
 * listener and the manifest server are kept, as plain fields returned just as they were set.
 * initialize logs a warning and posts initialized(false) to the main looper for whichever listener
 * is set when that post runs.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.util.Collections;
import java.util.Map;

/**
 * The fallback used when the SDK can't run on this device: it is not supported, does nothing and
 * reports initialized(false) to its listener.
 */
class UnsupportedUnitySocial extends UnitySocial {
    /**
     * Read only when the posted report runs, so a listener set after initialize but before the
     * looper gets to the post still receives initialized(false).
     */
    private Listener mListener;
    private String mManifestServer;

    @Override
    public Listener getListener() {
        return mListener;
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean isReady() {
        // Always false, since this implementation never becomes ready.
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getManifestServer() {
        return mManifestServer;
    }

    @Override
    public void setManifestServer(String manifestServer) {
        mManifestServer = manifestServer;
    }

    @Override
    public void initialize(Activity activity, String clientId, PushNotificationOptions pushOptions) {
        Logger.warn("Unity Social is not supported on this device.");
        // Reported from the main looper, as the supported implementation does, so that the caller
        // has finished its own initialization first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The check is needed because initialize may be called before any listener is set.
                if (mListener != null) {
                    mListener.initialized(false);
                }
            }
        });
    }

    /**
     * This no-op and those below let callers use the full UnitySocial interface without checking
     * isSupported first.
     */
    @Override
    public void attachToWindow(String uiLocation) {}

    @Override
    public void entryPointClicked(String type) {}

    @Override
    public void startSession() {}

    @Override
    public void endSession(Bundle data) {}

    @Override
    public void addTags(String[] tags) {}

    @Override
    public void removeTags(String[] tags) {}

    @Override
    public void setFlags(String[] flags) {}

    @Override
    public void enableEntryPointUpdates(int imageSizeInPixels) {}

    @Override
    public void disableEntryPointUpdates() {}

    @Override
    public Map<String, Object> getEntryPointState() {
        // Collections.emptyMap is immutable, so callers cannot put entries into it.
        return Collections.emptyMap();
    }

    @Override
    public void setEntryPointState(Map<String, Object> state) {}

    @Override
    public void setGameState(String data) {}

    @Override
    public void showNotifications() {}

    @Override
    public void hideNotifications() {}

    @Override
    public void setColorTheme(Bundle data) {}
}
