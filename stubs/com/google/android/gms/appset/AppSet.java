/*
 * Stand-in for Google Play services' AppSet (outside code, not served here). It answers as a
 * device without Google Play services: every App Set ID request gives a failed Task.
 */
package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class AppSet {
    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        return () -> {
            Task<AppSetIdInfo> task = new Task<>();
            task.setException(new IllegalStateException("Google Play services is not available on this device"));
            return task;
        };
    }
}
