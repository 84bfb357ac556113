/*
 * Decides whether the use of a permission is forbidden.
 */
package io.appmetrica.analytics.coreapi.internal.permission;

public interface PermissionStrategy {
    boolean forbidUsePermission(String permission);
}
