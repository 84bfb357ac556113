/*
 * Builds java.lang.reflect.Proxy objects that implement interfaces at runtime, either doing
 * nothing or passing chosen methods to callbacks. Every factory sends hashCode, equals and
 * toString to handleObjectMethod, so each proxy behaves as an object compared by identity. Any
 * other call without a handler returns defaultReturnFor's zero value for the method's return type.
 * newVoidListenerProxy and the single-interface newNoOpProxy are built on newProxy, while the
 * varargs newNoOpProxy sets up its own invocation handler for several interfaces.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Reflection proxy helpers.
 */
public final class ReflectionProxyUtils {

    /**
     * A callback method to handle a proxy method invocations that returns void.
     */
    @FunctionalInterface
    public interface VoidMethodHandler {
        /**
         * Handles the proxy method invocation that returns void.
         * @param proxy Proxied object.
         * @param method Proxied method.
         * @param args Method arguments.
         * @throws Throwable If there's an error when dispatching/invoking a message.
         */
        void handle(Object proxy, Method method, Object[] args) throws Throwable;
    }

    /**
     * Returns the default return for a Java method.
     * @param method The method.
     * @return The Java default return value for the method.
     */
    public static Object defaultReturnFor(@NonNull Method method) {
        // Primitive return types get boxed zero values because a proxy that returns null for a
        // primitive fails when the result is unboxed; void and reference types get null.
        Class<?> retClass = method.getReturnType();
        Object defaultRet = null;
        if (retClass == void.class) {
            defaultRet = null;
        } else if (retClass == boolean.class) {
            defaultRet = false;
        } else if (retClass == byte.class) {
            defaultRet = (byte) 0;
        } else if (retClass == short.class) {
            defaultRet = (short) 0;
        } else if (retClass == int.class) {
            defaultRet = 0;
        } else if (retClass == long.class) {
            defaultRet = 0L;
        } else if (retClass == float.class) {
            defaultRet = 0.f;
        } else if (retClass == double.class) {
            defaultRet = 0.;
        } else if (retClass == char.class) {
            defaultRet = (char) 0;
        }
        return defaultRet;
    }

    /**
     * Handles {@link Object} methods.
     */
    public static Object handleObjectMethod(Object proxy, @NonNull Method method, Object[] args,
                                     String interfaceName) {
        switch (method.getName()) {
            case "hashCode":
                // Uses identity values so the proxy never calls back into itself; equals is true
                // only for the same proxy instance, and toString gives the interface name, "@" and
                // the identity hash in hex.
                return System.identityHashCode(proxy);
            case "equals":
                // With null or empty arguments, the proxy is compared with null, which gives
                // false.
                final Object other = (args != null && args.length > 0) ? args[0] : null;
                return (proxy == other);
            case "toString":
                final String identity = Integer.toHexString(System.identityHashCode(proxy));
                return interfaceName + "@" + identity;
        }

        // A proxy forwards only hashCode, equals and toString from Object, so this line is reached
        // only by direct calls with another method; a null default becomes an empty string.
        return defaultReturnFor(method) != null ? defaultReturnFor(method) : "";
    }

    /**
     * Creates a new no-op proxy by a list of input interfaces. Returns default values for
     * all methods of the interfaces.
     * @param loader ClassLoader to the proxy object.
     * @param interfaces Methods of these interfaces will be handled by the proxy.
     * @return A no-op proxy object.
     */
    public static Object newNoOpProxy(ClassLoader loader, Class<?>... interfaces) {
        // The interface names are joined again on every Object method call; they are not cached.
        return Proxy.newProxyInstance(loader, interfaces, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return handleObjectMethod(proxy, method, args, joinedInterfaceNames(interfaces));
            }
            return defaultReturnFor(method);
        });
    }

    /**
     * Joins the names of the given interfaces with "&", or returns the name of {@link Object}
     * when there are none.
     */
    public static String joinedInterfaceNames(Class<?>[] interfaces) {
        // With no interfaces, toString uses the name of Object.
        if (interfaces == null || interfaces.length == 0) {
            return Object.class.getName();
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < interfaces.length; i++) {
            if (i > 0) {
                builder.append("&");
            }
            builder.append(interfaces[i].getName());
        }
        return builder.toString();
    }

    /**
     * Creates a new no-op proxy by a single interface {@code iface}. Returns default values for
     * all methods of the interface.
     * @param loader ClassLoaded to the proxy object.
     * @param iface Methods of this interface will be handled by the proxy.
     * @return A no-op proxy object.
     */
    public static Object newNoOpProxy(final ClassLoader loader, final Class<?> iface) {
        // A call with exactly one interface binds to this overload rather than the varargs one,
        // because Java prefers methods with a fixed number of parameters.
        return newProxy(loader, iface, (proxy, method, args) -> defaultReturnFor(method));
    }

    /**
     * Creates a new proxy object for method invocations from a single interface {@code iface}.
     * The same pattern is repeated for all the proxy object methods.
     * @param loader ClassLoader to the proxy object.
     * @param iface Methods of this interface will be handled by the proxy.
     * @param handler The callback to handle the method invocations.
     * @return The proxy object.
     */
    public static Object newProxy(
            final ClassLoader loader, final Class<?> iface, final InvocationHandler handler) {
        // Wraps the caller's handler so that Object methods never reach it and are answered with
        // iface's name.
        InvocationHandler invoke = (proxy, m, args) -> {
            // Still handle {@link Object} methods.
            if (m.getDeclaringClass() == Object.class) {
                return handleObjectMethod(proxy, m, args, iface.getName());
            }
            return handler.invoke(proxy, m, args);
        };
        return Proxy.newProxyInstance(loader, new Class[] { iface }, invoke);
    }

    /**
     * Creates the listener proxy objects for method invocations that returns void.
     * @param loader ClassLoader to the proxy object.
     * @param iface Methods of this interface will be handled by the proxy.
     * @param methodName Method in the interface iface that requires custom behavior.
     * @param handler Callback to handle method {@code methodName} when in iface that
     *                is called.
     * @return The listener proxy object.
     */
    public static Object newVoidListenerProxy(ClassLoader loader, Class<?> iface, String methodName,
                                       VoidMethodHandler handler) {
        // Wraps one name and one handler in a single-entry map, then uses the map-based overload.
        return newVoidListenerProxy(loader, iface, Collections.singletonMap(methodName, handler));
    }

    /**
     * Creates the listener proxy objects for method invocations that returns void.
     * @param loader ClassLoader to the proxy object.
     * @param iface Methods of this interface will be handled by the proxy.
     * @param handlers The mapping from methods in {@code iface} that require custom handling
     *                 to the handlers that handles them.
     * @return The listener proxy object.
     */

    public static Object newVoidListenerProxy(
            final ClassLoader loader, final Class<?> iface, Map<String, VoidMethodHandler> handlers) {
        return newProxy(loader, iface, (proxy, method, args) -> {
            // Lookup uses only the method name, so overloads that share a name all reach the same
            // handler, which gets the Method and can tell them apart.
            VoidMethodHandler handler = handlers.get(method.getName());
            if (handler != null) {
                handler.handle(proxy, method, args);
                // Returns null once the handler is done, which fits void methods; handlers are
                // meant to be mapped only to void methods.
                return null;
            }
            // Methods without a handler still return a valid zero value, so non-void listener
            // methods keep working.
            return defaultReturnFor(method);
        });
    }
}
