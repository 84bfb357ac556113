/*
 * Stand-in for a Firebase Crashlytics list helper (outside code, not served here): a builds a list
 * of the given elements with kotlin-stdlib's listOf.
 */
package com.google.firebase.crashlytics.internal.common;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class q_2 {
    private q_2() {}

    @SuppressWarnings("unchecked")
    public static <T> List<T> a(Object[] elements) {
        return (List<T>) CollectionsKt.listOf(elements);
    }
}
