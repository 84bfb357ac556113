/*
 * Stand-in for Firebase Remote Config (outside code, a server not reached here): one shared
 * instance that keeps the custom signals it is given (a null value removes the key) and
 * completes the returned task at once.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> customSignals = new LinkedHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setCustomSignals(CustomSignals signals) {
        synchronized (customSignals) {
            for (Map.Entry<String, Object> e : signals.signals.entrySet()) {
                if (e.getValue() == null) customSignals.remove(e.getKey());
                else customSignals.put(e.getKey(), e.getValue());
            }
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** The signals kept so far (so a run can show what reached Remote Config). */
    public Map<String, Object> getCustomSignals() {
        synchronized (customSignals) {
            return new LinkedHashMap<>(customSignals);
        }
    }
}
