/*
 * Stand-in for a platform set helper (outside code, not served here): setOf builds a set of the
 * given elements with kotlin-stdlib's setOf.
 */
package platform;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class PlatformSetFactory {
    private PlatformSetFactory() {}

    @SuppressWarnings("unchecked")
    public static <T> Set<T> setOf(Object[] elements) {
        return (Set<T>) SetsKt.setOf(elements);
    }
}
