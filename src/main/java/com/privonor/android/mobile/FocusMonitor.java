/*
 * Decides whether the app's main activity is currently paused by listening to activity lifecycle
 * callbacks. The first activity to reach a tracked callback becomes the main activity, and only
 * that activity's pause, destroy, start and resume events change the paused marker. Both are held
 * in an immutable State that is swapped into an AtomicReference. Weak references let the monitor
 * track activities without keeping them from being garbage collected.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class FocusMonitor implements Application.ActivityLifecycleCallbacks {

    public final AtomicReference<State> state = new AtomicReference<>();

    /**
     * Registration happens in the constructor, so no lifecycle callbacks reach the monitor before
     * it exists. State stays null, which reads as not paused, until the first tracked event.
     */
    public FocusMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isPaused() {
        return isPaused(state.get());
    }

    public static boolean isPaused(State state) {
        if (state == null) {
            return false;
        }
        Reference<Activity> mainActivity = state.getMainActivity();
        Reference<Activity> pausedActivity = state.getPausedActivity();
        // Paused means the paused marker points at the main activity: after main A pauses both
        // sides are A and this is true, and after A resumes the marker is null, so A == null is
        // false. If the main activity has been collected and no marker is set, both sides are null
        // and this also reports true.
        return (mainActivity != null ? mainActivity.get() : null)
            == (pausedActivity != null ? pausedActivity.get() : null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // noop
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(String.format(
            Locale.getDefault(),
            // #Nls
            "[FocusMonitor] Activity destroyed (activity=%s)",
            activity.getLocalClassName()
        ));
        updatePausedState(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(String.format(
            Locale.getDefault(),
            // #Nls
            "[FocusMonitor] Activity paused (activity=%s)",
            activity.getLocalClassName()
        ));
        updatePausedState(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(String.format(
            Locale.getDefault(),
            // #Nls
            "[FocusMonitor] Activity resumed (activity=%s)",
            activity.getLocalClassName()
        ));
        updatePausedState(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // noop
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(String.format(
            Locale.getDefault(),
            // #Nls
            "[FocusMonitor] Activity started (activity=%s)",
            activity.getLocalClassName()
        ));
        updatePausedState(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // noop
    }

    private void updatePausedState(Activity activity, boolean paused) {
        State state = this.state.get();
        WeakReference<Activity> mainActivity = state != null
            ? state.getMainActivity()
            : null;
        WeakReference<Activity> pausedActivity = state != null
            ? state.getPausedActivity()
            : null;
        // A missing or collected main activity is replaced by whichever activity triggered this
        // event, which is how the first tracked activity becomes main.
        if (mainActivity == null || mainActivity.get() == null) {
            Logger.debug(
                "[FocusMonitor] Updated the main activity to '" + activity.getLocalClassName() + '\''
            );
            mainActivity = new WeakReference<>(activity);
        }
        // Events from other activities leave the marker as it was: if main A is paused and B
        // starts, the marker still points at A.
        if (mainActivity.get() == activity) {
            pausedActivity = paused
                ? new WeakReference<>(activity)
                : null;
        }
        State newState = new State(mainActivity, pausedActivity);
        this.state.set(newState);

        // The previous state is compared only when debug logging is allowed, so the transition log
        // costs nothing otherwise.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            boolean wasPaused = isPaused(state);
            boolean isPaused = isPaused(newState);
            if (wasPaused != isPaused) {
                Logger.debug(String.format(
                    Locale.getDefault(),
                    // #Nls
                    "[FocusMonitor] Paused state changed '%s' -> '%s'",
                    wasPaused,
                    isPaused
                ));
            }
        }
    }

    private static final class State {

        public final WeakReference<Activity> mainActivity;
        public final WeakReference<Activity> pausedActivity;

        public State(
            WeakReference<Activity> mainActivity,
            WeakReference<Activity> pausedActivity
        ) {
            this.mainActivity = mainActivity;
            this.pausedActivity = pausedActivity;
        }

        public WeakReference<Activity> getMainActivity() {
            return mainActivity;
        }

        public WeakReference<Activity> getPausedActivity() {
            return pausedActivity;
        }
    }
}
