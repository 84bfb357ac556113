/*
 * Copies a collection into a new list and returns an unmodifiable view of that copy.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableListFactory {

	public static <T> List<T> toUnmodifiableList(Collection<T> collection) {
		final List<T> result = new ArrayList<>(collection.size());
		for (T item : collection) {
			// A null element throws NullPointerException and no list is returned; later changes to
			// the source collection do not affect the result.
			result.add(Objects.requireNonNull(item));
		}
		return Collections.unmodifiableList(result);
	}
}
