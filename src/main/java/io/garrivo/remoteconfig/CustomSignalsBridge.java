/*
 * Reads a flat JSON object of signals, converts each value into a custom-signal entry and hands
 * the set to the Remote Config instance. The outcome is reported back to Unity through send,
 * whether the task completes or the conversion throws.
 */
package io.garrivo.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Forwards Remote Config Custom Signals from Unity to Firebase's native SDK.
 *
 * Unity C# calls {@link #setCustomSignals(String, long)} with a JSON object;
 * the callback comes back via UnitySendMessage as "callbackId|errorOrEmpty".
 */
public final class CustomSignalsBridge {

    private static final String TAG = "CustomSignals";

    private static final String GAME_OBJECT = "CustomSignalsBridge";
    private static final String METHOD = "OnComplete";

    private CustomSignalsBridge() {}

    /**
     * A null error becomes an empty suffix, so id 7 with no error sends "7|".
     */
    private static void send(long callbackId, String error) {
        UnityPlayer.UnitySendMessage(
                GAME_OBJECT,
                METHOD,
                callbackId + "|" + (error == null ? "" : error));
    }

    public static void setCustomSignals(String signalsJson, long callbackId) {
        try {
            CustomSignals.Builder builder = new CustomSignals.Builder();
            JSONObject json = new JSONObject(signalsJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (json.isNull(key)) {
                    // null value is passed on as null
                    builder.put(key, null);
                    continue;
                }
                Object value = json.get(key);
                // Whole numbers go in as long and others as double, so 3.0 becomes 3 while 2.5
                // stays 2.5; infinite and NaN values take the double branch.
                if (value instanceof Number) {
                    double d = ((Number) value).doubleValue();
                    if (d == Math.floor(d) && !Double.isInfinite(d)) {
                        builder.put(key, ((Number) value).longValue());
                    } else {
                        builder.put(key, d);
                    }
                } else {
                    // Every non-number value is passed on in its string form.
                    builder.put(key, value.toString());
                }
            }

            FirebaseRemoteConfig.getInstance().setCustomSignals(builder.build())
                    .addOnCompleteListener(task -> send(callbackId,
                            task.isSuccessful()
                                    ? ""
                                    : (task.getException() != null ? task.getException().getMessage() : "unknown error")));
        } catch (Exception e) {
            Log.e(TAG, "setCustomSignals failed", e);
            send(callbackId, e.getMessage() != null ? e.getMessage() : "exception");
        }
    }
}
