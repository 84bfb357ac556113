/*
 * Stand-in for Unity's UnityPlayer (Unity is the host and is not rebuilt here): it logs and keeps
 * each UnitySendMessage so that a run can show what reached Unity.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";
    private static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<>());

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
