/*
 * Builds a List from two elements with kotlin-stdlib's listOf.
 */
package com.privonor.android.mobile;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ListFactory {

	public static <T> List<T> listOf(T a1, T a2) {
		return CollectionsKt.listOf(a1, a2);
	}
}
