/*
 * Keeps the settings the game passes in and forwards each call to the React UI as a JS event. The
 * manifest server, color theme, tags, flags, game state and entry point image size are held in
 * fields. initialize creates the ReactApplicationContext, hands it to EventEmitter and registers
 * the three native modules. It then sends all the held settings in one "initialize" event. Every
 * other call goes through sendToUi, which emits only once mReactContext exists. Before that, the
 * call is only logged, and just the values stored in fields reach the UI later through the
 * initialize event.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenbevio.unitysocial.internal.annotations.Keep;
import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.modules.RecordingManagerModule;
import com.zenbevio.unitysocial.modules.USDelegateModule;
import com.zenbevio.unitysocial.modules.USGameServicesManager;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Unity Social implementation, loaded by {@link UnitySocial#createInstance} by its name. It keeps
 * what the game hands it, starts the React host with the SDK's three native modules on initialize,
 * and hands each call on to the UI as a JS event named after it, with its data. Calls made before
 * initialize are kept and reach the UI with the "initialize" event.
 */
@Keep
public class h extends UnitySocial {
    private Listener mListener;
    private String mManifestServer;
    private Bundle mColorTheme;
    /**
     * A LinkedHashSet drops duplicates and keeps insertion order, so the tags array sent with
     * initialize lists each tag once, in the order it was first added.
     */
    private final Set<String> mTags = new LinkedHashSet<>();
    /**
     * Starts as an empty array, so initialize sends an empty flags array rather than null when
     * setFlags was never called.
     */
    private String[] mFlags = new String[0];
    private String mGameState;
    /**
     * -1 means entry point updates are off; disableEntryPointUpdates restores it, and initialize
     * sends whatever value is current as entryPointImageSize.
     */
    private int mEntryPointImageSize = -1;
    /**
     * Held only on the native side: no method here sends it to the UI, and both the getter and the
     * setter copy the map.
     */
    private Map<String, Object> mEntryPointState = new HashMap<>();
    /**
     * Null until initialize runs; isReady and sendToUi both test it.
     */
    private ReactApplicationContext mReactContext;

    public h() {
    }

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
        // True as soon as initialize has built the context; this does not wait for the JS side to
        // answer.
        return mReactContext != null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getManifestServer() {
        return mManifestServer;
    }

    @Override
    public void setManifestServer(String manifestServer) {
        // Stored before the event is sent, so a value set before initialize still reaches the UI
        // inside the initialize bundle.
        mManifestServer = manifestServer;
        Bundle data = new Bundle();
        data.putString("manifestServer", manifestServer);
        sendToUi("setManifestServer", data);
    }

    @Override
    public void initialize(Activity activity, String clientId, PushNotificationOptions pushOptions) {
        AppIdProvider.setActivity(activity);
        // Built on the application context rather than the Activity, so the React context is not
        // tied to that Activity object.
        mReactContext = new ReactApplicationContext(activity.getApplicationContext());
        // Must come before the sendToUi call below, because sendToUi emits through this same
        // EventEmitter instance.
        EventEmitter.getInstance().setReactContext(mReactContext);
        mReactContext.addNativeModule(new USDelegateModule(mReactContext, this));
        mReactContext.addNativeModule(new USGameServicesManager(mReactContext));
        mReactContext.addNativeModule(new RecordingManagerModule(mReactContext));

        Bundle data = new Bundle();
        data.putString("clientId", clientId);
        // Without push options the pushBackend and pushSenderId keys are left out of the bundle
        // rather than set to null.
        if (pushOptions != null) {
            data.putString("pushBackend", pushOptions.getBackend());
            data.putString("pushSenderId", pushOptions.getSenderId());
        }
        data.putString("manifestServer", mManifestServer);
        if (mColorTheme != null) {
            data.putBundle("colorTheme", mColorTheme);
        }
        data.putStringArray("tags", mTags.toArray(new String[0]));
        data.putStringArray("flags", mFlags);
        data.putString("gameState", mGameState);
        data.putInt("entryPointImageSize", mEntryPointImageSize);
        // mReactContext is set by this point, so this is the first call that sendToUi actually
        // emits.
        sendToUi("initialize", data);

        // The wrapper names its Unity listener only once its initialize has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, not when it is posted, so a
                // listener set right after initialize returns still gets initialized(true).
                if (mListener != null) {
                    mListener.initialized(true);
                }
            }
        });
    }

    @Override
    public void attachToWindow(String uiLocation) {
        Bundle data = new Bundle();
        data.putString("uiLocation", uiLocation);
        sendToUi("attachToWindow", data);
    }

    @Override
    public void entryPointClicked(String type) {
        Bundle data = new Bundle();
        data.putString("type", type);
        sendToUi("entryPointClicked", data);
    }

    @Override
    public void startSession() {
        sendToUi("startSession", new Bundle());
    }

    @Override
    public void endSession(Bundle data) {
        sendToUi("endSession", data);
    }

    @Override
    public void addTags(String[] tags) {
        // The set ignores duplicates, but the event carries the array exactly as given, repeats
        // included.
        mTags.addAll(Arrays.asList(tags));
        sendToUi("addTags", tagsData(tags));
    }

    @Override
    public void removeTags(String[] tags) {
        // Removing a tag that is absent changes nothing in the set, yet the removeTags event is
        // still sent.
        mTags.removeAll(Arrays.asList(tags));
        sendToUi("removeTags", tagsData(tags));
    }

    @Override
    public void setFlags(String[] flags) {
        // The array is stored by reference, so later changes the caller makes to it show up in the
        // initialize bundle.
        mFlags = flags;
        Bundle data = new Bundle();
        data.putStringArray("flags", flags);
        sendToUi("setFlags", data);
    }

    @Override
    public void enableEntryPointUpdates(int imageSizeInPixels) {
        // No range check is made; whatever is passed, including -1, is stored and sent.
        mEntryPointImageSize = imageSizeInPixels;
        Bundle data = new Bundle();
        data.putInt("imageSize", imageSizeInPixels);
        sendToUi("enableEntryPointUpdates", data);
    }

    @Override
    public void disableEntryPointUpdates() {
        mEntryPointImageSize = -1;
        sendToUi("disableEntryPointUpdates", new Bundle());
    }

    @Override
    public Map<String, Object> getEntryPointState() {
        // Returns a copy, so a caller editing the result cannot change the stored state.
        return new HashMap<>(mEntryPointState);
    }

    @Override
    public void setEntryPointState(Map<String, Object> state) {
        // Copies the map; a null map throws NullPointerException from the HashMap constructor.
        mEntryPointState = new HashMap<>(state);
    }

    @Override
    public void setGameState(String data) {
        mGameState = data;
        Bundle event = new Bundle();
        event.putString("data", data);
        sendToUi("setGameState", event);
    }

    @Override
    public void showNotifications() {
        sendToUi("showNotifications", new Bundle());
    }

    @Override
    public void hideNotifications() {
        sendToUi("hideNotifications", new Bundle());
    }

    @Override
    public void setColorTheme(Bundle data) {
        // Stored by reference and sent again under "colorTheme" in initialize, but only when
        // non-null.
        mColorTheme = data;
        sendToUi("setColorTheme", data);
    }

    /** A message from the game to the UI; UnityWrapper reaches it by reflection. */
    @Keep
    private void unityMessageReceived(String methodName, String data) {
        // The bundle carries both the method name and its data string, so the UI can route the
        // message.
        Bundle event = new Bundle();
        event.putString("methodName", methodName);
        event.putString("data", data);
        sendToUi("unityMessageReceived", event);
    }

    private static Bundle tagsData(String[] tags) {
        Bundle data = new Bundle();
        data.putStringArray("tags", tags);
        return data;
    }

    /** Emits the call to JS once the React host runs; before that it is only kept. */
    private void sendToUi(String eventName, Bundle data) {
        // Calls made before initialize stop here. For example, startSession or entryPointClicked
        // made early emits nothing, whereas setFlags still leaves mFlags for initialize to send.
        if (mReactContext == null) {
            Logger.debug("Keeping %s until initialized", eventName);
            return;
        }
        // Arguments.fromBundle turns the Bundle into the map type the React bridge passes to JS.
        EventEmitter.getInstance().emit(eventName, Arguments.fromBundle(data));
    }
}
