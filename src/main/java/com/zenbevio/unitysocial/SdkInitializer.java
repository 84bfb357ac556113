package com.zenbevio.unitysocial;

import android.content.Context;

import com.zenbevio.unitysocial.logging.Logger;

/**
 * Prepares the SDK for the application before an implementation is created. A failure is thrown
 * as a RuntimeException, on which {@link UnitySocial#createInstance} falls back to the unsupported
 * implementation.
 */
final class SdkInitializer {
    private static Context sApplicationContext;

    private SdkInitializer() {}

    static synchronized void initialize(Context context) {
        if (context == null) {
            throw new IllegalStateException("No application context to initialize the SDK with");
        }
        if (sApplicationContext == null) {
            sApplicationContext = context.getApplicationContext();
            Logger.debug("SDK initialized for %s", context.getPackageName());
        }
    }
}
