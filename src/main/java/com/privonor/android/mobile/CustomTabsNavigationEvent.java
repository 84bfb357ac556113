/*
 * Turns the integer code and Bundle passed to a Custom Tabs navigation callback into one of six
 * event subclasses, each carrying the URL the provider reported. fromCustomTabsCallbackEvent picks
 * a constructor for the code, reads the URL from the extras and wraps the event in a Maybe,
 * returning none for unknown codes. getUrl normalizes a missing or empty URL to an empty Optional.
 */
package com.privonor.android.mobile;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

import java.util.Optional;
import java.util.function.Function;

/**
 * Navigation events delivered from a Custom Tabs provider, normalized into a class hierarchy
 * for pattern-matching. Bridges `CustomTabsCallback.onNavigationEvent`'s `(int, Bundle)`
 * signature.
 */
public abstract class CustomTabsNavigationEvent {

    /**
     * Bundle key that fromCustomTabsCallbackEvent reads the navigation URL from.
     */
    public static final String EXTRA_NAVIGATION_URL = "android.support.customtabs.extra.URL";

    public static final class LoadingStarted extends CustomTabsNavigationEvent {
        public LoadingStarted(String url) { super(url); }
    }

    public static final class LoadingFinished extends CustomTabsNavigationEvent {
        public LoadingFinished(String url) { super(url); }
    }

    public static final class LoadingFailed extends CustomTabsNavigationEvent {
        public LoadingFailed(String url) { super(url); }
    }

    public static final class LoadingAborted extends CustomTabsNavigationEvent {
        public LoadingAborted(String url) { super(url); }
    }

    public static final class Shown extends CustomTabsNavigationEvent {
        public Shown(String url) { super(url); }
    }

    public static final class Hidden extends CustomTabsNavigationEvent {
        public Hidden(String url) { super(url); }
    }

    /**
     * Raw value as reported. It is null when the extras were null or lacked the key, so callers
     * should prefer getUrl.
     */
    public final String url;

    public CustomTabsNavigationEvent(String url) {
        this.url = url;
    }

    /** The URL reported by the provider, when present. */
    public Optional<String> getUrl() {
        // Null and empty strings are treated alike; both yield Optional.empty().
        return url == null || url.isEmpty() ? Optional.empty() : Optional.of(url);
    }

    /**
     * Decodes a `(int, Bundle)` pair from `CustomTabsCallback.onNavigationEvent` into a typed event.
     *
     * @param navigationEvent One of the `CustomTabsCallback.NAVIGATION_*` codes. Unrecognized values
     *                        return {@link Maybe#none()} and log a warning.
     * @param extras          Callback bundle. The URL, when present, is read from
     *                        `android.support.customtabs.extra.URL`.
     */
    public static Maybe<CustomTabsNavigationEvent> fromCustomTabsCallbackEvent(int navigationEvent,
                                                                               Bundle extras) {
        // A constructor reference is chosen first so that all six cases share the single URL
        // lookup below.
        Function<String, CustomTabsNavigationEvent> constructor;
        switch (navigationEvent) {
            case CustomTabsCallback.NAVIGATION_STARTED -> constructor = LoadingStarted::new;
            case CustomTabsCallback.NAVIGATION_FINISHED -> constructor = LoadingFinished::new;
            case CustomTabsCallback.NAVIGATION_FAILED -> constructor = LoadingFailed::new;
            case CustomTabsCallback.NAVIGATION_ABORTED -> constructor = LoadingAborted::new;
            case CustomTabsCallback.TAB_SHOWN -> constructor = Shown::new;
            case CustomTabsCallback.TAB_HIDDEN -> constructor = Hidden::new;
            // Unknown codes are logged and dropped, so an unrecognized code never throws from the
            // callback.
            default -> {
                Logger.warnD("[CustomTabsNavigationEvent] Unrecognized custom tabs callback event: %d", navigationEvent);
                return Maybe.none();
            }
        }
        // Null extras or a missing key give a null URL, which getUrl then reports as empty.
        String reportedUrl = extras != null ? extras.getString(EXTRA_NAVIGATION_URL) : null;
        return Maybe.of(constructor.apply(reportedUrl));
    }
}
