package com.zenbevio.unitysocial;

import android.app.Activity;

/** Gives the modules the activity that the Unity Social implementation was initialized with. */
public final class AppIdProvider {
    private static Activity sActivity;

    private AppIdProvider() {}

    public static Activity getActivity() {
        return sActivity;
    }

    static void setActivity(Activity activity) {
        sActivity = activity;
    }
}
