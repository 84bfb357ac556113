/*
 * Puts the two elements into an Object array and passes it to q_2.a, which builds the returned
 * List.
 */
package com.privonor.android.mobile;

import com.google.firebase.crashlytics.internal.common.q_2;

import java.util.List;

/**
 * Builds a list of the two given elements.
 */
public abstract class PairListHelper {
    public static List of(Object first, Object second) {
        return q_2.a(new Object[]{first, second});
    }
}
