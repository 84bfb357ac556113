/*
 * Stand-in for the Galvera recorder's settings (outside code, not served here): describes the
 * device from android.os.Build and keeps the custom settings it is given.
 */
package com.galvera.Galvera.communication;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GalveraSettings {
    private static boolean sUseCustomSettings;
    private static JSONObject sCustomSettings;

    public static synchronized void setUseCustomSettings(boolean useCustomSettings) {
        sUseCustomSettings = useCustomSettings;
    }

    public static synchronized void submitCustomSettings(JSONObject settings) {
        Log.i("Galvera", "Custom settings (in use: " + sUseCustomSettings + "): " + settings);
        sCustomSettings = settings;
    }

    public static JSONObject getDeviceFingerprint() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        Map<String, Object> display = new LinkedHashMap<>();
        display.put("width", metrics.widthPixels);
        display.put("height", metrics.heightPixels);
        display.put("density_dpi", metrics.densityDpi);

        Map<String, Object> fingerprint = new LinkedHashMap<>();
        fingerprint.put("manufacturer", Build.MANUFACTURER);
        fingerprint.put("brand", Build.BRAND);
        fingerprint.put("model", Build.MODEL);
        fingerprint.put("device", Build.DEVICE);
        fingerprint.put("hardware", Build.HARDWARE);
        fingerprint.put("os_version", Build.VERSION.RELEASE);
        fingerprint.put("sdk_int", Build.VERSION.SDK_INT);
        fingerprint.put("supported_abis", Arrays.asList(Build.SUPPORTED_ABIS));
        fingerprint.put("display", display);
        return new JSONObject(fingerprint);
    }
}
