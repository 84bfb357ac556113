/*
 * Exposes a native recording SDK to JavaScript as the React Native module "RecordingManager".
 * Control calls such as start, stop, pause and auto-record are forwarded to static Galvera
 * methods, but only when the device ABI passes isArchitectureSupported. Session queries look a
 * session up by ID through GalveraSessionManager and answer through error-first callbacks or
 * promises, converting JSON metadata to bridge maps via BundleConverter. initialize registers this
 * module as the SDK listener, and the listener methods at the bottom turn SDK notifications into
 * bridge events through the shared EventEmitter.
 */
package com.zenbevio.unitysocial.modules;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.data.session.IGalveraSessionItemMergeListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.thirdparty.javax.annotation.Nullable;
import com.zenbevio.unitysocial.AppIdProvider;
import com.zenbevio.unitysocial.EventEmitter;
import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.data.BundleConverter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingManagerModule extends ReactContextBaseJavaModule implements IGalveraListener {

    /**
     * One formatter shared by every call, and SimpleDateFormat is not thread-safe, so
     * getVideoProperties formats under a lock on this object.
     */
    @SuppressLint("SimpleDateFormat")
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    public RecordingManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * True when the ABI string contains "armeabi", so "armeabi-v7a" passes while "arm64-v8a" or
     * "x86" fail; the guarded methods below then silently do nothing.
     */
    private static boolean isArchitectureSupported() {
        String arch = Build.CPU_ABI;
        return arch.contains("armeabi");
    }

    @Override
    public String getName() {
        return "RecordingManager";
    }

    /**
     * Read by the bridge as module constants; sdkSupportsReplays is the fixed value true.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("sdkSupportsReplays", true);
        return constants;
    }

    /**
     * Registers this module as the SDK listener together with the activity from AppIdProvider, so
     * the event methods below can fire; custom settings are switched on just before that. On an
     * unsupported ABI nothing is registered.
     */
    @ReactMethod
    public void initialize() {
        if (isArchitectureSupported()) {
            GalveraSettings.setUseCustomSettings(true);
            Galvera.initGalvera(this, AppIdProvider.getActivity());
        }
    }

    @ReactMethod
    public void isRecordingSupported(Callback callback) {
        // The null first argument signals no error; the SDK's answer is the second argument.
        callback.invoke(null, Galvera.isRecordingSupported());
    }

    /**
     * Returns nothing to JavaScript, and on an unsupported ABI the call is dropped without any
     * error.
     */
    @ReactMethod
    public void startRecording() {
        if (isArchitectureSupported()) {
            Galvera.startRecording();
        }
    }

    @ReactMethod
    public void stopRecording() {
        if (isArchitectureSupported()) {
            Galvera.stopRecording();
        }
    }

    @ReactMethod
    public void pauseRecording() {
        if (isArchitectureSupported()) {
            Galvera.pauseRecording();
        }
    }

    @ReactMethod
    public void resumeRecording() {
        if (isArchitectureSupported()) {
            Galvera.resumeRecording();
        }
    }

    @ReactMethod
    public void snapshotRenderbuffer() {
        if (isArchitectureSupported()) {
            Galvera.snapshotRenderbuffer();
        }
    }

    @ReactMethod
    public void takeThumbnail() {
        if (isArchitectureSupported()) {
            Galvera.takeThumbnail();
        }
    }

    /**
     * Both second counts go straight to the SDK; zero or negative values are not checked here.
     */
    @ReactMethod
    public void autoRecordForSeconds(int desiredRecordingTime, int maxReplaySeconds) {
        if (isArchitectureSupported()) {
            Galvera.autoRecordForSeconds(desiredRecordingTime, maxReplaySeconds);
        }
    }

    /**
     * Collects only the session IDs, in the order the manager returns them; with no sessions the
     * callback gets an empty array.
     */
    @ReactMethod
    public void getSessions(Callback callback) {
        WritableArray mergedSessions = Arguments.createArray();
        final ArrayList<GalveraSession> sessions = GalveraSessionManager.getSessions();
        for (GalveraSession session : sessions) {
            mergedSessions.pushString(session.getId());
        }
        callback.invoke(null, mergedSessions);
    }

    /**
     * Asynchronous: the callback fires later from exactly one of the merge listener methods, with
     * the merged file path or an error message. An identifier string that matches no known name
     * becomes null and is still passed to mergeItems. An unknown session ID gets its error at
     * once.
     */
    @ReactMethod
    public void mergeSession(
            String sessionID,
            String requiredVideoIdentifier,
            final Callback callback) {
        final GalveraSession session = GalveraSessionManager.lookupSession(sessionID);
        if (session != null) {
            GalveraSessionItemIdentifier identifier = stringToSessionItemIdentifier(requiredVideoIdentifier);
            session.mergeItems(
                    identifier,
                    new IGalveraSessionItemMergeListener() {
                        @Override
                        public void onSessionItemsMergeCompleted(
                                GalveraSession galveraSession,
                                GalveraSessionItemIdentifier galveraSessionItemIdentifier,
                                String mergedFilePath) {
                            callback.invoke(null, mergedFilePath);
                        }

                        @Override
                        public void onSessionItemsMergeFailed(
                                GalveraSession galveraSession,
                                GalveraSessionItemIdentifier galveraSessionItemIdentifier,
                                Exception e) {
                            callback.invoke(String.format("Merge failed with error: %s", e.getMessage()));
                        }
                    });
        } else {
            callback.invoke(String.format("Invalid session ID: %s", sessionID));
        }
    }

    /**
     * Flattens the JS map to a Bundle, then to JSON, and stores it as the session's developer
     * metadata. Resolves with null on success; rejects when the session is missing or the JSON
     * conversion throws.
     */
    @ReactMethod
    public void mergeSessionData(
            String sessionID,
            ReadableMap sessionData,
            Promise promise) {
        final GalveraSession session = GalveraSessionManager.lookupSession(sessionID);
        if (session == null) {
            promise.reject(new RuntimeException(String.format("No session found with ID: %s", sessionID)));
            return;
        }

        try {
            session.setDeveloperMetadata(BundleConverter.toJson(Arguments.toBundle(sessionData)));
            promise.resolve(null);
        } catch (JSONException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getSessionData(String sessionID, Promise promise) {
        GalveraSession session = GalveraSessionManager.lookupSession(sessionID);
        // The try only guards the found-session branch; a missing session falls past it to the
        // rejection below, and each path returns so the promise settles once.
        try {
            if (session != null) {
                promise.resolve(Arguments.fromBundle(
                        BundleConverter.toBundle(session.getDeveloperMetadata())));
                return;
            }
        } catch (JSONException e) {
            promise.reject(e);
            return;
        }
        promise.reject(new RuntimeException(String.format("Failed to get session with ID: %s", sessionID)));
    }

    @ReactMethod
    public void getThumbnailForSession(String sessionID, Callback callback) {
        GalveraSession session = GalveraSessionManager.lookupSession(sessionID);

        String thumbnailFile;
        if (session != null
                && (thumbnailFile = session.getOrGenerateThumbnailForSession()) != null) {
            callback.invoke(null, "file://" + thumbnailFile);
        } else {
            callback.invoke(String.format("Error getting thumbnail for session %s", sessionID));
        }
    }

    /**
     * Maps an identifier to its constant name; null, or a value not listed here, yields "UNKNOWN".
     * For the nine listed names it is the inverse of stringToSessionItemIdentifier.
     */
    private static String sessionItemIdentifierToString(GalveraSessionItemIdentifier videoIdentifier) {
        String identifierString = "UNKNOWN";
        if (videoIdentifier == null) return identifierString;
        switch (videoIdentifier) {
            case SCREEN:
                identifierString = "SCREEN";
                break;
            case SCREEN_TRIM_TMP:
                identifierString = "SCREEN_TRIM_TMP";
                break;
            case SCREEN_TRIMMED:
                identifierString = "SCREEN_TRIMMED";
                break;
            case CAMERA:
                identifierString = "CAMERA";
                break;
            case CAMERA_TRIMMED:
                identifierString = "CAMERA_TRIMMED";
                break;
            case MICROPHONE:
                identifierString = "MICROPHONE";
                break;
            case MICROPHONE_TRIMMED:
                identifierString = "MICROPHONE_TRIMMED";
                break;
            case MICROPHONE_TRIM_TMP:
                identifierString = "MICROPHONE_TRIM_TMP";
                break;
            case THUMBNAIL:
                identifierString = "THUMBNAIL";
                break;
        }
        return identifierString;
    }

    /**
     * Exact, case-sensitive match, so "screen" returns null; a null argument also returns null
     * because equals is called on the literal.
     */
    private static GalveraSessionItemIdentifier stringToSessionItemIdentifier(String video) {
        if ("SCREEN".equals(video)) {
            return GalveraSessionItemIdentifier.SCREEN;
        } else if ("SCREEN_TRIM_TMP".equals(video)) {
            return GalveraSessionItemIdentifier.SCREEN_TRIM_TMP;
        } else if ("SCREEN_TRIMMED".equals(video)) {
            return GalveraSessionItemIdentifier.SCREEN_TRIMMED;
        } else if ("CAMERA".equals(video)) {
            return GalveraSessionItemIdentifier.CAMERA;
        } else if ("CAMERA_TRIMMED".equals(video)) {
            return GalveraSessionItemIdentifier.CAMERA_TRIMMED;
        } else if ("MICROPHONE".equals(video)) {
            return GalveraSessionItemIdentifier.MICROPHONE;
        } else if ("MICROPHONE_TRIMMED".equals(video)) {
            return GalveraSessionItemIdentifier.MICROPHONE_TRIMMED;
        } else if ("MICROPHONE_TRIM_TMP".equals(video)) {
            return GalveraSessionItemIdentifier.MICROPHONE_TRIM_TMP;
        } else if ("THUMBNAIL".equals(video)) {
            return GalveraSessionItemIdentifier.THUMBNAIL;
        }
        return null;
    }

    /**
     * The returned name is one that stringToSessionItemIdentifier accepts, so it can be passed
     * back as requiredVideoIdentifier to mergeSession.
     */
    @ReactMethod
    public void getSessionMovieIdentifier(String sessionID, Callback callback) {
        GalveraSession session = GalveraSessionManager.lookupSession(sessionID);
        if (session != null) {
            callback.invoke(null, sessionItemIdentifierToString(session.getPreferredScreenIdentifier()));
        } else {
            callback.invoke("Invalid session ID");
        }
    }

    @ReactMethod
    public void getSessionThumbnailIdentifier(String sessionID, Callback callback) {
        // Every call receives the same string "THUMBNAIL".
        callback.invoke(null, sessionItemIdentifierToString(GalveraSessionItemIdentifier.THUMBNAIL));
    }

    @ReactMethod
    public void getSessionCameraIdentifier(String sessionID, Callback callback) {
        GalveraSession session = GalveraSessionManager.lookupSession(sessionID);
        if (session != null) {
            callback.invoke(null, sessionItemIdentifierToString(session.getPreferredCommentaryIdentifier()));
        } else {
            callback.invoke("Invalid session ID");
        }
    }

    /**
     * On success the callback gets three arguments: null, then client metadata, then developer
     * metadata. A JSONException from either conversion is reported through its message alone.
     */
    @ReactMethod
    public void getSessionMetadata(String sessionID, Callback callback) {
        GalveraSession session = GalveraSessionManager.lookupSession(sessionID);
        if (session == null) {
            callback.invoke(String.format("Invalid session ID: %s", sessionID));
            return;
        }
        JSONObject metadata = session.getDeveloperMetadata();
        try {
            WritableMap developerData = Arguments.fromBundle(BundleConverter.toBundle(metadata));
            callback.invoke(null, Arguments.fromBundle(BundleConverter.toBundle(session.getClientMetadata())), developerData);
        } catch (JSONException e) {
            callback.invoke(e.getMessage());
        }
    }

    /**
     * A path that does not exist still succeeds with an empty map. Otherwise created_at comes from
     * the file's modification time, and each of duration, width and height is added only when its
     * metadata is present and parses as a number. The retriever is released on both the failure
     * path and the normal path.
     */
    @ReactMethod
    public void getVideoProperties(String sessionPath, Callback callback) {
        WritableMap result = Arguments.createMap();
        File file = new File(sessionPath);
        if (file.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(sessionPath);
            } catch (Exception e) {
                Logger.error("Error retrieving metadata from file %s - %s", sessionPath, e);
                callback.invoke("Error getting video properties.");
                releaseRetriever(retriever);
                return;
            }

            String dateStr;
            // Lock on the shared formatter; see the field.
            synchronized (mDateFormat) {
                dateStr = mDateFormat.format(new Date(file.lastModified()));
            }

            result.putString("created_at", dateStr);
            // Duration metadata is milliseconds as text, so "12345" becomes 12.345 seconds.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) {
                try {
                    result.putDouble("duration", Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0f);
                } catch (NumberFormatException e) {
                }
            }

            String width;
            if ((width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) != null) {
                try {
                    result.putInt("width", Integer.parseInt(width));
                } catch (NumberFormatException e) {
                }
            }
            String height;
            if ((height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) != null) {
                try {
                    result.putInt("height", Integer.parseInt(height));
                } catch (NumberFormatException e) {
                }
            }
            releaseRetriever(retriever);
        }
        callback.invoke(null, result);
    }

    /**
     * Swallows the checked IOException so callers need no handler of their own.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
        }
    }

    // FaceCam stubs
    @ReactMethod
    public void faceCamIsVideoRecordingSupported() {
    }

    @ReactMethod
    public void faceCamIsAudioRecordingSupported() {
    }

    @ReactMethod
    public void faceCamIsHeadphonesPluggedIn() {
    }

    @ReactMethod
    public void faceCamIsSessionRunning() {
    }

    @ReactMethod
    public void faceCamIsRecordingPermissionGranted() {
    }

    @ReactMethod
    public void faceCamAudioPeakLevel() {
    }

    @ReactMethod
    public void faceCamAudioPowerLevel() {
    }

    @ReactMethod
    public void faceCamGetOptions() {
    }

    @ReactMethod
    public void faceCamSetOptions() {
    }

    @ReactMethod
    public void faceCamStartSession() {
    }

    @ReactMethod
    public void faceCamStopSession() {
    }

    @ReactMethod
    public void faceCamRequestRecordingPermission() {
    }

    // Galvera Settings

    @ReactMethod
    public void getDeviceFingerprint(Promise promise) {
        // Converts the SDK's JSON fingerprint to a bridge map; a conversion failure is logged and
        // rejects the promise.
        JSONObject data = GalveraSettings.getDeviceFingerprint();
        try {
            promise.resolve(Arguments.fromBundle(BundleConverter.toBundle(data)));
        } catch (JSONException e) {
            Logger.info("Error retrieving device fingerprint.");
            promise.reject(e);
        }
    }

    @ReactMethod
    public void submitCustomSettings(ReadableMap data, Promise promise) {
        // A null map is rejected before any conversion is attempted.
        if (data == null) {
            promise.reject(new IllegalArgumentException("No custom settings given."));
            return;
        }
        try {
            Bundle bundle = Arguments.toBundle(data);
            JSONObject json = BundleConverter.toJson(bundle);
            GalveraSettings.submitCustomSettings(json);
            promise.resolve(true);
        } catch (JSONException e) {
            Logger.warn("Error submitting galvera settings. %s", e.getMessage());
            promise.reject(e);
        }
    }

    /// EVENTS

    @Override
    public void onGalveraReadyForRecording(int enabled) {
        // Any nonzero value counts as enabled: 0 gives false, while 1 or 2 give true.
        WritableMap eventData = Arguments.createMap();
        eventData.putBoolean("enabled", enabled != 0);
        EventEmitter.getInstance().sendEvent("readyForRecording", eventData);
    }

    @Override
    public void onGalveraRecordingStarted() {
        // Events without data are sent with a null payload.
        EventEmitter.getInstance().sendEvent("recordingStarted", null);
    }

    @Override
    public void onGalveraRecordingStopped() {
        EventEmitter.getInstance().sendEvent("recordingStopped", null);
    }

    @Override
    public void onGalveraFaceCamSessionStarted() {
        EventEmitter.getInstance().sendEvent("faceCamSessionStarted", null);
    }

    @Override
    public void onGalveraFaceCamRecordingPermission(int granted) {
        WritableMap eventData = Arguments.createMap();
        // Passed on as the raw integer, unlike readyForRecording, which turns its flag into a
        // boolean.
        eventData.putInt("granted", granted);
        EventEmitter.getInstance().sendEvent("faceCamRecordingPermission", eventData);
    }

    @Override
    public void onGalveraFaceCamSessionStopped() {
        EventEmitter.getInstance().sendEvent("faceCamSessionStopped", null);
    }

    @Override
    public void onGalveraThumbnailReadyAtTextureId(int textureId, int portraitMode) {
    }
}
