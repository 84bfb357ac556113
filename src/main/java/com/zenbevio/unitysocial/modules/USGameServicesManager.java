/*
 * Connects a React Native JavaScript layer to a native game-services play session. JavaScript
 * calls for login, init, events and begin/end are forwarded to static methods of
 * GameServicesNativeWrapper. Every method that takes a callback answers it with a null first
 * argument and a one-element array holding null. In the other direction, the constructor registers
 * this module with PlaySession, so session start, end, cancel, pause and resume notifications are
 * re-emitted to JavaScript through the EventEmitter singleton under USGameServices-prefixed names.
 */
package com.zenbevio.unitysocial.modules;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.PlaySession;
import com.zenbevio.unitysocial.EventEmitter;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;

import java.util.ArrayList;
import java.util.List;

public class USGameServicesManager extends ReactContextBaseJavaModule implements PlaySession.PlaySessionEventListener {

    public USGameServicesManager(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering in the constructor routes PlaySession notifications to the listener methods
        // at the bottom as soon as the module is created.
        PlaySession.setSessionCallbacks(this);
    }

    @Override
    public String getName() {
        return "USGameServicesManager";
    }

    @ReactMethod
    public void setLogin(ReadableMap login) {
        String userId = login.getString("userID");
        String token = login.getString("accessToken");
        // callbackId is optional: a missing or null key becomes -1, so {userID:"u",
        // accessToken:"t"} calls setLogin("u", "t", -1).
        GameServicesNativeWrapper.setLogin(userId, token, login.hasKey("callbackId") && !login.isNull("callbackId") ? login.getInt("callbackId") : -1);
    }

    @ReactMethod
    public void setFriends(ReadableArray friendUserIds) {
    }

    @ReactMethod
    public void init(String clientId, Callback callback) {
        // The two extra arguments are fixed JSON strings, each holding an empty "data" array.
        GameServicesNativeWrapper.initialize(clientId, "{\"data\":[]}", "{\"data\":[]}");
        WritableArray array = Arguments.createArray();
        array.pushNull();
        // JavaScript receives (null, [null]); the same reply shape is used by every callback in
        // this module.
        callback.invoke(null, array);
        Log.d("HeyPlay", "JAVA: init");
    }

    @ReactMethod
    public void cleanup(Callback callback) {
        Log.d("HeyPlay", "JAVA: cleanup");
        WritableArray array = Arguments.createArray();
        array.pushNull();
        callback.invoke(null, array);
    }

    @ReactMethod
    public void sendEvent(ReadableMap event, Callback callback) {
        Log.d("HeyPlay", "JAVA: sendEvent");
        List<String> keys      = new ArrayList<>();
        List<Double> doubles   = new ArrayList<>();

        ReadableMapKeySetIterator keySetIterator = event.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            keys.add(key);
            // Each value is read as a double, so the event is handled as a map of name-to-number
            // pairs. A key and its value are appended together, which keeps both lists
            // index-aligned.
            double number = event.getDouble(key);
            doubles.add(number);
        }

        String[] actualKeys    = new String[keys.size()];
        double[] actualDoubles = new double[doubles.size()];
        // Copies into primitive arrays of equal length, e.g. {score: 10, level: 2} gives keys
        // [score, level] and doubles [10.0, 2.0], in iterator order.
        for (int i = 0; i < keys.size(); i++) {
            actualDoubles[i] = doubles.get(i);
            actualKeys[i]   = keys.get(i);
        }
        // The third argument is always an empty string array.
        GameServicesNativeWrapper.playSessionSendEvent2(actualKeys, actualDoubles, new String[] {});
        WritableArray array = Arguments.createArray();
        array.pushNull();
        callback.invoke(null, array);
    }

    @ReactMethod
    public void activateTag(String tag, Callback callback) {
        Log.d("HeyPlay", "JAVA: activateTag");
        WritableArray array = Arguments.createArray();
        array.pushNull();
        callback.invoke(null, array);
    }

    @ReactMethod
    public void deactivateTag(String tag, Callback callback) {
        Log.d("HeyPlay", "JAVA: deactivateTag");
        WritableArray array = Arguments.createArray();
        array.pushNull();
        callback.invoke(null, array);
    }

    @ReactMethod
    public void begin(Callback callback) {
        Log.d("HeyPlay", "JAVA: begin");
        // The callback fires as soon as playSessionBegin returns. It does not wait for
        // onStartSession.
        GameServicesNativeWrapper.playSessionBegin();
        WritableArray array = Arguments.createArray();
        array.pushNull();
        callback.invoke(null, array);
    }

    @ReactMethod
    public void end(Callback callback) {
        Log.d("HeyPlay", "JAVA: end");
        GameServicesNativeWrapper.playSessionEnd();
        WritableArray array = Arguments.createArray();
        array.pushNull();
        callback.invoke(null, array);
    }

    @Override
    public void onStartSession(String sessionId) {
        WritableMap event = Arguments.createMap();
        event.putString("sessionId", sessionId);
        // Only the session-start event carries a payload, {sessionId}. The other four emit null.
        EventEmitter.getInstance().emit("USGameServicesSessionBegin", event);
    }

    @Override
    public void onEndSession() {
        EventEmitter.getInstance().emit("USGameServicesSessionEnd", null);
    }

    @Override
    public void onCancelSession() {
        EventEmitter.getInstance().emit("USGameServicesSessionCancel", null);
    }

    @Override
    public void onPauseSession() {
        EventEmitter.getInstance().emit("USGameServicesSessionPause", null);
    }

    @Override
    public void onResumeSession() {
        EventEmitter.getInstance().emit("USGameServicesSessionResume", null);
    }
}
