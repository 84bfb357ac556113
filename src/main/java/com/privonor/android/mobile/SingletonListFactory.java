package com.privonor.android.mobile;

import com.google.firebase.crashlytics.internal.common.q_2;

import java.util.List;

/**
 * Builds a list of the single given element.
 */
public abstract class SingletonListFactory {
    public static List of(Object item) {
        return q_2.a(new Object[]{item});
    }
}
