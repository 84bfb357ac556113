/*
 * Builds the returned List of the two elements with kotlin-stdlib's listOf.
 */
package com.privonor.android.mobile;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Builds a list of the two given elements.
 */
public abstract class PairListFactory {
    public static List of(Object first, Object second) {
        return CollectionsKt.listOf(first, second);
    }
}
