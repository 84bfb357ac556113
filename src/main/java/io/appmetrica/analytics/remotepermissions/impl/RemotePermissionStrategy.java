/*
 * Answers whether a permission is forbidden: only permissions in the last set passed to the setter
 * are allowed.
 */
package io.appmetrica.analytics.remotepermissions.impl;

import io.appmetrica.analytics.coreapi.internal.permission.PermissionStrategy;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class RemotePermissionStrategy implements PermissionStrategy {

    /**
     * Starts empty, so every permission is forbidden until a set arrives.
     */
    public Set<String> allowedPermissions = SetsKt.emptySet();

    public synchronized void setAllowedPermissions(Set<String> allowedPermissions) {
        this.allowedPermissions = allowedPermissions;
    }

    @Override
    public synchronized boolean forbidUsePermission(String permission) {
        return !allowedPermissions.contains(permission);
    }
}
