package com.privonor.android.mobile;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Builds a list of the single given element.
 */
public abstract class SingletonListFactory {
    public static List of(Object item) {
        return CollectionsKt.listOf(item);
    }
}
