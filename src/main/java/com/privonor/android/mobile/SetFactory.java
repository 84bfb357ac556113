/*
 * Builds a Set from eight elements with kotlin-stdlib's setOf.
 */
package com.privonor.android.mobile;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SetFactory {

	public static <T> Set<T> setOf(T a1, T a2, T a3, T a4, T a5, T a6, T a7, T a8) {
		return SetsKt.setOf(a1, a2, a3, a4, a5, a6, a7, a8);
	}
}
