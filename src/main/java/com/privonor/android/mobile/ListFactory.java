/*
 * Builds a List from two elements by passing them as an array to q_2.a.
 */
package com.privonor.android.mobile;

import com.google.firebase.crashlytics.internal.common.q_2;

import java.util.List;

public abstract class ListFactory {

	public static <T> List<T> listOf(T a1, T a2) {
		return q_2.a(new Object[]{a1, a2});
	}
}
