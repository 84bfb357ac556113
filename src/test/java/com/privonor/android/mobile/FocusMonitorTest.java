/*
 * Builds a FocusMonitor on the application and drives Robolectric activities through their
 * lifecycles. The expected isPaused values follow only the first activity set up, main: its pause
 * and resume toggle the state. A second activity's setup, pause, stop and destroy leave the state
 * unchanged.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FocusMonitorTest {

    @Test
    public void pausedFollowsTheMainActivityOnly() {
        FocusMonitor monitor = new FocusMonitor(RuntimeEnvironment.getApplication());
        // With no activity created yet, the monitor reports not paused.
        assertFalse(monitor.isPaused());

        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(monitor.isPaused());
        main.pause();
        assertTrue(monitor.isPaused());

        // Another activity coming and going leaves the marker on the main activity.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // Setting up a second activity does not clear the paused state left by main.
        assertTrue(monitor.isPaused());
        main.resume();
        assertFalse(monitor.isPaused());
        other.pause().stop().destroy();
        // Tearing down the other activity does not set paused either.
        assertFalse(monitor.isPaused());

        // A second pause and resume cycle shows the state keeps following main after other is
        // gone.
        main.pause();
        assertTrue(monitor.isPaused());
        main.resume();
        assertFalse(monitor.isPaused());
    }
}
