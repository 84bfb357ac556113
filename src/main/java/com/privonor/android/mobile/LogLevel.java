/*
 * The library's log levels, each tied to its android.util.Log priority.
 */
package com.privonor.android.mobile;

import android.util.Log;

public enum LogLevel {
    DEBUG(Log.DEBUG);

    public final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
