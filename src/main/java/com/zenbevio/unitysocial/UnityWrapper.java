/*
 * Bridges calls from Unity into the UnitySocial SDK through one shared instance, and sends SDK
 * events back to a named Unity object. initializeInternal finds the running Unity player by
 * reflection and caches its UnitySendMessage, windowFocusChanged, pause and resume methods. It
 * then listens for local window-focus broadcasts, creates the SDK instance and replays the
 * settings buffered before that instance existed. Until then, the color theme, tag, flag, game
 * state, entry-point size and manifest server setters store their values in pending fields;
 * afterwards they pass straight to mUnitySocial. Engine pause and resume requests arrive through
 * the inner Listener, are tracked in mPaused and mSelfieModeOpen, and are applied on the main
 * thread after a 100 ms delay.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.internal.annotations.Keep;
import com.zenbevio.unitysocial.data.BundleConverter;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an interface for Unity to call into our SDK. Locates the Unity player
 * through reflection during initialization.
 */

@Keep
public class UnityWrapper {

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization guarantees a single UnityWrapper even under concurrent first calls.
     */
    private static class SingletonHolder {
        public static final UnityWrapper instance = new UnityWrapper();
    }

    public static UnityWrapper getInstance() {
        return SingletonHolder.instance;
    }

    private UnitySocial mUnitySocial;
    private String mEventListenerName = null;
    private Method mUnitySendMessageMethod = null;
    private Method mWindowFocusChangedMethod = null;
    private Method mResumeMethod = null;
    private Method mPauseMethod = null;
    private Object mUnityPlayer = null;
    private OnPauseCallback mPauseCallback = null;
    /**
     * Holds the engine pause state as last applied by pauseEngine's delayed runnable, not as
     * requested; it changes only when that runnable runs.
     */
    private boolean mPaused = false;
    /**
     * This field and the ones down to mManifestServer hold values set before initialization, and
     * initializeInternal replays them once the SDK instance exists.
     */
    private Bundle mInitialColorTheme = null;
    private List<String> mPendingTags = new ArrayList<>();
    private List<String> mPendingFlags = new ArrayList<>();
    private String mGameState = null;
    /**
     * -1 means no image size was requested; any value of 0 or more is replayed on initialization.
     */
    private int mEntryPointImageSize = -1;
    private String mManifestServer = null;
    /**
     * Set to true by a selfie-mode message going out through Listener and reset by
     * selfieModeClosed; while it is true, pause and resume requests leave the engine alone.
     */
    private boolean mSelfieModeOpen = false;
    /**
     * Bound to the main looper, so pauseEngine's delayed engine calls run on the main thread
     * whatever thread made the request.
     */
    private Handler mHandler = null;

    private UnityWrapper() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The listener name is stored after initializeInternal returns, even when that call aborted or
     * was skipped, so a later call can replace it.
     */
    public void initialize(String gameId, String eventListenerName, String notificationOptions) {
        initializeInternal(gameId, notificationOptions);
        mEventListenerName = eventListenerName;
    }

    private void initializeInternal(String gameId, String notificationOptions) {
        // Only a created SDK instance blocks re-entry. Every early return below leaves
        // mUnitySocial null, so a failed call can be retried.
        if (mUnitySocial != null) {
            Logger.warn("Unity wrapper is already initialized...");
            return;
        }

        // The current activity and its Unity player are looked up through reflection.
        Class<?> unityPlayerClass;
        Object activity;
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            // currentActivity is read as a static field through a null target. A null or
            // non-Activity value aborts before any wrapper state changes.
            activity = unityPlayerClass.getField("currentActivity").get(null);
            if (!(activity instanceof Activity)) {
                Logger.error("Failed to find an activity. Aborting.");
                return;
            }

            Field playerField = findUnityPlayerField(activity.getClass());
            if (playerField == null) {
                Logger.error("Cannot access mUnityPlayer. Aborting.");
                return;
            }

            // The field may be private, so access checks are lifted before reading it from the
            // activity.
            playerField.setAccessible(true);
            mUnityPlayer = playerField.get(activity);
            // isInstance also rejects a null value, so mUnityPlayer is non-null past this check.
            if (!unityPlayerClass.isInstance(mUnityPlayer)) {
                Logger.error("Found a mUnityPlayer field but it's not the correct type. Aborting.");
                return;
            }
        } catch (ClassNotFoundException e) {
            Logger.error("Something went wrong while accessing unity player");
            return;
        } catch (NoSuchFieldException e) {
            Logger.error("Something went wrong while accessing currentActivity field");
            return;
        } catch (IllegalAccessException e) {
            Logger.error("Something went wrong while accessing unity activity");
            return;
        }

        // The four lookups run in order. If one is missing, it and the lookups after it stay null
        // while initialization continues; sendUnityMessage guards against a null UnitySendMessage
        // method for this case.
        try {
            mUnitySendMessageMethod = unityPlayerClass.getDeclaredMethod(
                    "UnitySendMessage", String.class, String.class, String.class);
            mWindowFocusChangedMethod = unityPlayerClass.getDeclaredMethod(
                    "windowFocusChanged", boolean.class);
            mResumeMethod = unityPlayerClass.getDeclaredMethod("resume");
            mPauseMethod = unityPlayerClass.getDeclaredMethod("pause");
        } catch (NoSuchMethodException e) {
            Logger.error("Error getting class or method of com.unity3d.player.UnityPlayer, " +
                    "method UnitySendMessage(string, string, string). " + e.getLocalizedMessage());
        }

        Activity act = (Activity) activity;
        // The receiver turns each window_focus_changed local broadcast into a windowFocusChanged
        // call on the Unity player; a missing extra counts as no focus.
        LocalBroadcastManager.getInstance(act.getApplicationContext())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean hasWindowFocus = intent.getBooleanExtra(
                                "com.zenbevio.unitysocial.internal.has_window_focus", false);
                        setWindowFocus(hasWindowFocus);
                    }
                },
                    new IntentFilter("com.zenbevio.unitysocial.internal.window_focus_changed"));
        mUnitySocial = UnitySocial.createInstance(act);

        if (mUnitySocial == null) {
            Logger.error("Failed to create UnitySocial instance.");
            return;
        }

        // The inner Listener routes the SDK's pause, resume, initialization and outgoing message
        // callbacks back through this wrapper.
        mUnitySocial.setListener(new Listener());


        // Buffered settings are replayed before initialize and attachToWindow below, so the SDK
        // already has them when it initializes.
        if (mInitialColorTheme != null) {
            Logger.debug("mInitialColorTheme: %s", mInitialColorTheme);
            mUnitySocial.setColorTheme(mInitialColorTheme);
        }

        if (!mPendingTags.isEmpty()) {
            mUnitySocial.addTags(mPendingTags.toArray(new String[0]));
        }

        if (mEntryPointImageSize >= 0) {
            mUnitySocial.enableEntryPointUpdates(mEntryPointImageSize);
        }

        if (mManifestServer != null) {
            mUnitySocial.setManifestServer(mManifestServer);
        }

        if (!mPendingFlags.isEmpty()) {
            mUnitySocial.setFlags(mPendingFlags.toArray(new String[0]));
        }

        if (mGameState != null) {
            mUnitySocial.setGameState(mGameState);
        }

        // Unparseable or missing options give null, the same as calling initialize without push
        // options.
        PushNotificationOptions pushOptions = parsePushNotificationOptions(notificationOptions);
        mUnitySocial.initialize(act, gameId, pushOptions);
        mUnitySocial.attachToWindow();
    }

    public boolean isInitialized() {
        return mUnitySocial != null;
    }

    /**
     * Walks up the class hierarchy looking for a field named mUnityPlayer.
     * @param startClass Class to start the search from
     *
     * @return The Unity player field, or null if none was found
     */
    private static Field findUnityPlayerField(Class<?> startClass)
            throws ClassNotFoundException {
        Class<?> currentClass = startClass;
        // getDeclaredField searches only one class, though it includes private fields, so each
        // superclass is tried in turn, stopping at Object.
        while (currentClass != null && currentClass != Object.class) {
            // look up the field by name in this class
            try {
                return currentClass.getDeclaredField("mUnityPlayer");
            } catch (NoSuchFieldException e) {
                // ignore
            }

            // move up to the superclass
            currentClass = currentClass.getSuperclass();
        }

        return null;
    }

    /**
     * Both backend and senderId must be present as strings. A JSON error or a missing key is
     * logged and gives null, as does a null input. Example: {"backend":"b","senderId":"42"} builds
     * options with those two values.
     */
    private PushNotificationOptions parsePushNotificationOptions(String options) {
        PushNotificationOptions pushNotificationOptions = null;
        if (options != null) {
            try {
                JSONObject optionsObject = new JSONObject(options);
                PushNotificationOptions.Builder builder = PushNotificationOptions.builder();

                builder.setBackend(optionsObject.getString("backend"));
                builder.setSenderId(optionsObject.getString("senderId"));
                pushNotificationOptions = builder.build();
            } catch (JSONException e) {
                Logger.error("Error parsing push notification options.");
            }
        }
        return pushNotificationOptions;
    }

    /**
     * This and the other unguarded pass-throughs (hideNotifications, entryPointClicked,
     * disableEntryPointUpdates, isReady, startSession and endSession) call mUnitySocial directly,
     * so they need a successful initialization first.
     */
    public void showNotifications() {
        mUnitySocial.showNotifications();
    }

    public void hideNotifications() {
        mUnitySocial.hideNotifications();
    }

    public void entryPointClicked(String type) {
        mUnitySocial.entryPointClicked(type);
    }

    /**
     * Before initialization the size is stored, and a later call overwrites it; afterwards the
     * size goes straight to the SDK.
     */
    public void enableEntryPointUpdatesWithImageSize(int imageSizeInSmallestPixels) {
        if (mUnitySocial != null) {
            mUnitySocial.enableEntryPointUpdates(imageSizeInSmallestPixels);
        } else {
            mEntryPointImageSize = imageSizeInSmallestPixels;
        }
    }

    public void disableEntryPointUpdates() {
        mUnitySocial.disableEntryPointUpdates();
    }

    /**
     * Returns null before initialization. Otherwise the SDK's map is serialized as a JSON object
     * string, for example a map of visible=true gives {"visible":true}.
     */
    public String getEntryPointState() {
        if (mUnitySocial == null) {
            return null;
        }
        
        Map<String, Object> entryPointState = mUnitySocial.getEntryPointState();
        return new JSONObject(entryPointState).toString();
    }

    /**
     * Follows the same pattern as the image size: before initialization the last value set is kept
     * and replayed.
     */
    public void setManifestServer(String manifestServer) {
        if (mUnitySocial != null) {
            mUnitySocial.setManifestServer(manifestServer);
        } else {
            mManifestServer = manifestServer;
        }
    }

    /**
     * The JSON is converted to a Bundle before either path is chosen, so invalid JSON is logged
     * and is neither applied nor stored. Before initialization only the latest theme is kept.
     */
    public void setColorTheme(String colorThemeJson) {
        try {
            JSONObject colorThemeObject = new JSONObject(colorThemeJson);
            Bundle theme = BundleConverter.toBundle(colorThemeObject);
            if (mUnitySocial != null) {
                mUnitySocial.setColorTheme(theme);
            } else {
                mInitialColorTheme = theme;
            }

            Logger.debug("Setting color theme json: %s", colorThemeObject.toString());
        } catch (JSONException e) {
            Logger.error("Error setting color theme: %s", e.getMessage());
        }
    }

    public boolean isReady() {
        return mUnitySocial.isReady();
    }

    /**
     * Returns false before initialization without reaching the SDK instance.
     */
    public boolean isSupported() {
        return isInitialized() && mUnitySocial.isSupported();
    }

    public void startSession() {
        mUnitySocial.startSession();
    }

    /**
     * The JSON object becomes a Bundle for the SDK. On a parse error the failure is logged and the
     * session is not ended.
     */
    public void endSession(String jsonData) {
        try {
            JSONObject data = new JSONObject(jsonData);
            Bundle endData = BundleConverter.toBundle(data);
            mUnitySocial.endSession(endData);
        } catch (JSONException e) {
            Logger.error("Error parsing endSession data");
        }
    }

    /**
     * Every element is read before anything is applied, so a parse error changes nothing. Before
     * initialization, tags accumulate in arrival order, duplicates included.
     */
    public void addTags(String jsonTags) {
        try {
            JSONArray jsonArray = new JSONArray(jsonTags);
            String[] tagArray = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); ++i) {
                tagArray[i] = jsonArray.getString(i);
            }

            if (mUnitySocial != null) {
                mUnitySocial.addTags(tagArray);
            } else {
                Collections.addAll(mPendingTags, tagArray);
            }
        } catch (JSONException e) {
            Logger.error("Error parsing add tags data");
        }
    }

    public void removeTags(String jsonTags) {
        try {
            JSONArray jsonArray = new JSONArray(jsonTags);
            String[] tagArray = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); ++i) {
                tagArray[i] = jsonArray.getString(i);
            }

            if (mUnitySocial != null) {
                mUnitySocial.removeTags(tagArray);
            } else {
                // List.remove drops only the first match for each tag: pending [a, a] with a
                // removal of [a] leaves [a].
                for (String tag: tagArray) {
                    mPendingTags.remove(tag);
                }
            }
        } catch (JSONException e) {
            Logger.error("Error parsing remove tags data");
        }
    }

    public void setGameState(String data) {
        if (mUnitySocial != null) {
            mUnitySocial.setGameState(data);
        } else {
            mGameState = data;
        }
    }

    /**
     * Unlike tags, flags replace: the pending list is cleared first, so only the last set of flags
     * is replayed. For example, setting [x, y] and then [z] leaves [z].
     */
    public void setFlags(String jsonFlags) {
        try {
            JSONArray jsonArray = new JSONArray(jsonFlags);
            String[] flagArray = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                flagArray[i] = jsonArray.getString(i);
            }

            if (mUnitySocial != null) {
                mUnitySocial.setFlags(flagArray);
            } else {
                mPendingFlags.clear();
                Collections.addAll(mPendingFlags, flagArray);
            }
        } catch (JSONException e) {
            Logger.error("Error parsing feature flags data");
        }
    }

    /**
     * Notifies the pause callback at once, but applies the change to the Unity player only after
     * 100 ms.
     */
    @Keep
    private void pauseEngine(boolean paused) {
        if (mPauseCallback != null) {
            mPauseCallback.onPauseStateChanged(paused);
        }

        // Drop any pending change and apply this one after a short delay.
        mHandler.removeCallbacksAndMessages(null);
        // mHandler is used only by pauseEngine, so clearing it cancels an earlier pending pause or
        // resume. For example, a pause at 0 ms followed by a resume at 50 ms runs only the resume,
        // at 150 ms, and mPaused never becomes true.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus is set before the engine call: losing focus and then pausing, or regaining
                // focus and then resuming.
                final Method method = paused ? mPauseMethod : mResumeMethod;
                mPaused = paused;
                try {
                    mWindowFocusChangedMethod.invoke(mUnityPlayer, !paused);
                    method.invoke(mUnityPlayer);
                } catch (IllegalAccessException e) {
                    Logger.error("Error calling %s: %s", method.getName(), e.getMessage());
                } catch (InvocationTargetException e) {
                    Logger.error("Error calling %s: %s", method.getName(), e.getMessage());
                }
            }

        }, 100);
    }

    /**
     * selfieModeClosed pauses the engine again if it is marked paused, then clears the selfie flag
     * so that later pause and resume requests take effect again.
     */
    @Keep
    private void unityMessageReceived(String methodName, String data) {
        if ("selfieModeClosed".equals(methodName)) {
            if (mPaused) {
                setWindowFocus(false);
                pauseEngine(true);
            }
            mSelfieModeOpen = false;
        }
        // Forward the message to the implementation's own handler.
        try {
            // getDeclaredMethod looks only at the implementation's own runtime class, not its
            // superclasses, and access is lifted because the handler may be private. A missing
            // handler is logged and the message is dropped.
            Method declaredMethod = mUnitySocial.getClass().getDeclaredMethod(
                    "unityMessageReceived", String.class, String.class);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(mUnitySocial, methodName, data);
        } catch (NoSuchMethodException e) {
            Logger.error("Error finding method unityMessageReceived");
        } catch (InvocationTargetException e) {
            Logger.error("Error invoking unityMessageReceived");
        } catch (IllegalAccessException e) {
            Logger.error("Error accessing unityMessageReceived");
        }
    }

    @Keep
    private void setPauseCallback(OnPauseCallback callback) {
        mPauseCallback = callback;
    }

    private void setWindowFocus(boolean hasWindowFocus) {
        try {
            mWindowFocusChangedMethod.invoke(mUnityPlayer, hasWindowFocus);
        } catch (IllegalAccessException e) {
            Logger.error("Error accessing UnityPlayer.windowFocusChanged. %s", e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.error("Error calling UnityPlayer.windowFocusChanged. %s", e.getMessage());
        }
    }

    private void sendUnityMessage(String listener, String method, String data) {
        if (data == null) {
            data = "";
        }
        if (mUnitySendMessageMethod == null) {
            Logger.error("UnitySendMessageMethod is not found...");
            return;
        }
        try {
            // Invoked with a null target, so UnitySendMessage is called as a static method. The
            // three strings are the receiving Unity object's name, the method name and the
            // payload.
            mUnitySendMessageMethod.invoke(null, listener, method, data);
        } catch (InvocationTargetException e) {
            Logger.error("Error invoking UnitySendMessage");
        } catch (IllegalAccessException e) {
            Logger.error("Error accessing UnitySendMessage");
        }
    }

    /**
     * Handles the SDK's callbacks. Its pause and resume answers depend on mSelfieModeOpen and
     * mPaused.
     */
    @Keep
    private class Listener extends UnitySocial.Listener {
        @BridgeHandler(eventName = "CoreGameShouldPause")
        public boolean gameShouldPause() {
            if (mSelfieModeOpen) {
                return true;
            } else if (!mPaused) {
                UnityWrapper.this.pauseEngine(true);
                return true;
            } else {
                return false;
            }
        }

        @BridgeHandler(eventName = "CoreGameShouldResume")
        public boolean gameShouldResume() {
            if (mSelfieModeOpen) {
                // don't let the engine resume while selfie mode is open
                return true;
            } else {
                UnityWrapper.this.pauseEngine(false);
                return false;
            }
        }

        @Override
        public void initialized(boolean isSupported) {
            // Report the initialization result to the Unity event listener.
            Map<String, Object> params = new HashMap<>();
            params.put("isSupported", isSupported);
            String data = new JSONObject(params).toString();
            sendUnityMessage(mEventListenerName, "UnitySocialInitialized", data);
        }

        @Keep
        private void unitySendMessage(String message, String data) {
            if ("UnitySocialOpenSelfieMode".equals(message) ||
                    "UnitySocialLoadSelfieEffect".equals(message)) {
                if (mPaused) {
                    UnityWrapper.this.setWindowFocus(true);
                    UnityWrapper.this.pauseEngine(false);
                }
                mSelfieModeOpen = true;
            }

            if (mEventListenerName != null) {
                UnityWrapper.this.sendUnityMessage(mEventListenerName, message, data);
            }
        }
    }

    @Keep
    public interface OnPauseCallback {
        void onPauseStateChanged(boolean paused);
    }

}
