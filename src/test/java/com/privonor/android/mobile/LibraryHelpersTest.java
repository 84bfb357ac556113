/*
 * Exercises small helper types. Recoverability's sorting of HTTP codes and throwables into
 * recoverable or absolute. ReflectionProxyUtils' proxies, which answer with zero values and
 * identity-based Object methods or pass named void methods to handlers. The list and set
 * factories' contents, copying and rejection of nulls.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

    /**
     * Methods returning int, boolean, String and void, so each kind of default proxy answer can be
     * checked.
     */
    interface Counter {
        int count();
        boolean ready();
        String name();
        void tick(String label, int times);
    }

    @Test
    public void recoverabilityClassifiesCodesAndThrowables() {
        // 408, 429 and 5xx codes are recoverable.
        for (int code : new int[] {408, 429, 500, 503, 599}) {
            assertEquals(String.valueOf(code), Recoverability.RECOVERABLE, Recoverability.fromHttpStatus(code));
        }
        // Every other code tried, including 2xx, other 4xx and 600, is absolute.
        for (int code : new int[] {200, 400, 404, 499, 600}) {
            assertEquals(String.valueOf(code), Recoverability.ABSOLUTE, Recoverability.fromHttpStatus(code));
        }
        // FileNotFoundException, an IOException, is recoverable; other exceptions and null are
        // absolute.
        assertEquals(Recoverability.RECOVERABLE, Recoverability.fromThrowable(new FileNotFoundException()));
        assertEquals(Recoverability.ABSOLUTE, Recoverability.fromThrowable(new IllegalStateException()));
        assertEquals(Recoverability.ABSOLUTE, Recoverability.fromThrowable(null));
        IOException io = new IOException("x");
        // classifyThrowable keeps the same instance alongside its class.
        Recoverability.Classified classified = Recoverability.classifyThrowable(io);
        assertSame(io, classified.getThrowable());
        assertEquals(Recoverability.RECOVERABLE, classified.getRecoverability());
    }

    @Test
    public void noOpProxiesAnswerZeroValuesAndIdentity() {
        ClassLoader loader = getClass().getClassLoader();
        Counter counter = (Counter) ReflectionProxyUtils.newNoOpProxy(loader, Counter.class);
        // A no-op proxy returns 0, false and null for these return types, and void calls do
        // nothing.
        assertEquals(0, counter.count());
        assertFalse(counter.ready());
        assertNull(counter.name());
        counter.tick("a", 1);
        // equals is identity: a proxy equals itself but not another proxy of the same interface.
        assertTrue(counter.equals(counter));
        assertFalse(counter.equals(ReflectionProxyUtils.newNoOpProxy(loader, Counter.class)));
        assertEquals(System.identityHashCode(counter), counter.hashCode());
        assertTrue(counter.toString().startsWith(Counter.class.getName() + "@"));

        // A proxy may implement several interfaces; its toString joins their names with "&".
        Object both = ReflectionProxyUtils.newNoOpProxy(loader, Counter.class, Runnable.class);
        ((Runnable) both).run();
        assertEquals(0, ((Counter) both).count());
        assertTrue(both.toString().startsWith(Counter.class.getName() + "&java.lang.Runnable@"));
    }

    @Test
    public void voidListenerProxyHandsNamedMethodsToTheirHandlers() {
        List<String> calls = new ArrayList<>();
        // Only the method named "tick" goes to the handler; every other method keeps the no-op
        // answers.
        Counter counter = (Counter) ReflectionProxyUtils.newVoidListenerProxy(
                getClass().getClassLoader(), Counter.class, "tick",
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args)));
        counter.tick("a", 2);
        assertEquals(List.of("tick[a, 2]"), calls);
        assertEquals(0, counter.count());
        // toString is the interface name, "@", then the identity hash in hex.
        assertEquals(Counter.class.getName() + "@" + Integer.toHexString(System.identityHashCode(counter)),
                counter.toString());

        // The map form keys handlers by method name. name still returns null after its handler
        // runs, and tick, absent from the map, records nothing.
        Counter byMap = (Counter) ReflectionProxyUtils.newVoidListenerProxy(
                getClass().getClassLoader(), Counter.class,
                Map.of("name", (proxy, method, args) -> calls.add("name")));
        assertNull(byMap.name());
        byMap.tick("b", 1);
        assertEquals(List.of("tick[a, 2]", "name"), calls);
    }

    @Test
    public void factoriesBuildTheirCollections() {
        List<String> source = new ArrayList<>(List.of("a", "b"));
        // The copy does not change when the source does, and rejects add.
        List<String> copy = ImmutableListFactory.toUnmodifiableList(source);
        source.add("c");
        assertEquals(List.of("a", "b"), copy);
        assertThrows(UnsupportedOperationException.class, () -> copy.add("d"));
        Collection<String> withNull = Arrays.asList("a", null);
        // A null element makes the copy throw NullPointerException.
        assertThrows(NullPointerException.class, () -> ImmutableListFactory.toUnmodifiableList(withNull));

        assertEquals(List.of(1, 2), ListFactory.listOf(1, 2));
        assertEquals(List.of("x", "y"), PairListFactory.of("x", "y"));
        assertEquals(List.of("x", "y"), PairListHelper.of("x", "y"));
        assertEquals(List.of("z"), SingletonListFactory.of("z"));
        // Eight arguments with 1 repeated give a seven-element set.
        Set<Integer> set = SetFactory.setOf(1, 2, 3, 4, 5, 6, 7, 1);
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7), set);
    }
}
