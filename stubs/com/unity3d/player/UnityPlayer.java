/*
 * Stand-in for Unity's UnityPlayer (Unity is the host and is not rebuilt here): it logs and keeps
 * each UnitySendMessage so that a run can show what reached Unity. It also holds the activity that
 * runs the player (currentActivity, set by UnityPlayerActivity) and keeps the paused and window
 * focus state that pause(), resume() and windowFocusChanged() give it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";
    private static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public static Activity currentActivity;

    private boolean paused = false;
    private boolean windowFocus = false;

    public UnityPlayer(Context context) {
    }

    public void pause() {
        Log.i(TAG, "pause");
        paused = true;
    }

    public void resume() {
        Log.i(TAG, "resume");
        paused = false;
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
        windowFocus = hasFocus;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasWindowFocus() {
        return windowFocus;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        sentMessages.add(new String[] {gameObject, method, message});
    }

    /** The messages sent so far, each as {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    public static void clearSentMessages() {
        sentMessages.clear();
    }
}
