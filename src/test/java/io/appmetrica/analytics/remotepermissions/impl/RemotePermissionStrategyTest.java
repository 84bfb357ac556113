/*
 * Checks that a new RemotePermissionStrategy forbids every permission, and that each
 * setAllowedPermissions call replaces the allowed set.
 */
package io.appmetrica.analytics.remotepermissions.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RemotePermissionStrategyTest {

    @Test
    public void forbidsEveryPermissionOutsideTheLastSetGiven() {
        RemotePermissionStrategy strategy = new RemotePermissionStrategy();
        // No set has been given yet, so even INTERNET is forbidden.
        assertTrue(strategy.forbidUsePermission("android.permission.INTERNET"));

        strategy.setAllowedPermissions(Set.of("android.permission.INTERNET", "android.permission.CAMERA"));
        assertFalse(strategy.forbidUsePermission("android.permission.INTERNET"));
        assertFalse(strategy.forbidUsePermission("android.permission.CAMERA"));
        assertTrue(strategy.forbidUsePermission("android.permission.READ_PHONE_STATE"));

        // The second set replaces the first rather than adding to it: INTERNET, allowed before, is
        // forbidden again.
        strategy.setAllowedPermissions(Set.of("android.permission.READ_PHONE_STATE"));
        assertTrue(strategy.forbidUsePermission("android.permission.INTERNET"));
        assertFalse(strategy.forbidUsePermission("android.permission.READ_PHONE_STATE"));
    }
}
