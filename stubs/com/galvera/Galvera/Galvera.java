/*
 * Stand-in for the Galvera screen recorder (outside code, a device, not served here): a plain
 * recorder that captures nothing but keeps the sessions that start and stop make (each in its own
 * folder under the app's files dir), hands stopped sessions to GalveraSessionManager and reports
 * its events to the listener given to initGalvera.
 */
package com.galvera.Galvera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionManager;

import java.io.File;
import java.util.UUID;

public class Galvera {
    private static final String TAG = "Galvera";

    private static IGalveraListener sListener;
    private static Context sContext;
    private static GalveraSession sCurrentSession;

    public static synchronized void initGalvera(IGalveraListener listener, Activity activity) {
        sListener = listener;
        sContext = activity.getApplicationContext();
        listener.onGalveraReadyForRecording(isRecordingSupported() ? 1 : 0);
    }

    /** Screen capture needs Android 5.0. */
    public static boolean isRecordingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static synchronized void startRecording() {
        if (sListener == null || sCurrentSession != null || !isRecordingSupported()) {
            Log.w(TAG, "startRecording ignored: not initialized, unsupported or already recording");
            return;
        }
        String id = UUID.randomUUID().toString();
        sCurrentSession = new GalveraSession(id, new File(sContext.getFilesDir(), "galvera/" + id));
        sListener.onGalveraRecordingStarted();
    }

    public static synchronized void stopRecording() {
        if (sCurrentSession == null) {
            return;
        }
        GalveraSession session = sCurrentSession;
        sCurrentSession = null;
        session.stop();
        GalveraSessionManager.addSession(session);
        sListener.onGalveraRecordingStopped();
    }

    public static synchronized void pauseRecording() {
        if (sCurrentSession != null) {
            sCurrentSession.pause();
        }
    }

    public static synchronized void resumeRecording() {
        if (sCurrentSession != null) {
            sCurrentSession.resume();
        }
    }

    /** Captures the game's render buffer into the recording; this recorder captures nothing. */
    public static void snapshotRenderbuffer() {
    }

    public static synchronized void takeThumbnail() {
        if (sCurrentSession != null && sCurrentSession.getOrGenerateThumbnailForSession() != null) {
            boolean portrait = sContext.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            sListener.onGalveraThumbnailReadyAtTextureId(0, portrait ? 1 : 0);
        }
    }

    /** Records for the given seconds; this recorder keeps no replay buffer, so maxReplaySeconds is unused. */
    public static void autoRecordForSeconds(int desiredRecordingTime, int maxReplaySeconds) {
        startRecording();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecording();
            }
        }, desiredRecordingTime * 1000L);
    }
}
