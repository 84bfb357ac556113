/*
 * Stand-in for a Galvera recording session (outside code, not served here): its id, its folder, its
 * recorded time, the developer's metadata and its thumbnail. This recorder records the screen only,
 * so only the SCREEN items merge: into an (empty) file in the session's folder.
 */
package com.galvera.Galvera.data.session;

import android.os.SystemClock;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class GalveraSession {
    private final String mId;
    private final File mDirectory;
    private final long mStartedAt = System.currentTimeMillis();
    private long mRecordingSince = SystemClock.elapsedRealtime();
    private long mRecordedMs;
    private JSONObject mDeveloperMetadata = new JSONObject();

    public GalveraSession(String id, File directory) {
        mId = id;
        mDirectory = directory;
        mDirectory.mkdirs();
    }

    public String getId() {
        return mId;
    }

    public synchronized void pause() {
        if (mRecordingSince >= 0) {
            mRecordedMs += SystemClock.elapsedRealtime() - mRecordingSince;
            mRecordingSince = -1;
        }
    }

    public synchronized void resume() {
        if (mRecordingSince < 0) {
            mRecordingSince = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        pause();
    }

    public synchronized void setDeveloperMetadata(JSONObject metadata) {
        mDeveloperMetadata = metadata;
    }

    public synchronized JSONObject getDeveloperMetadata() {
        return mDeveloperMetadata;
    }

    public synchronized JSONObject getClientMetadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("session_id", mId);
        metadata.put("started_at", mStartedAt);
        metadata.put("length_ms", mRecordedMs);
        return new JSONObject(metadata);
    }

    public GalveraSessionItemIdentifier getPreferredScreenIdentifier() {
        return GalveraSessionItemIdentifier.SCREEN;
    }

    /** No camera or microphone is recorded, so there is no commentary. */
    public GalveraSessionItemIdentifier getPreferredCommentaryIdentifier() {
        return null;
    }

    public String getOrGenerateThumbnailForSession() {
        File thumbnail = new File(mDirectory, "thumbnail.png");
        try {
            thumbnail.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return thumbnail.getAbsolutePath();
    }

    public void mergeItems(GalveraSessionItemIdentifier identifier, IGalveraSessionItemMergeListener listener) {
        if (identifier != GalveraSessionItemIdentifier.SCREEN) {
            listener.onSessionItemsMergeFailed(this, identifier,
                    new IOException("No " + identifier + " items in session " + mId));
            return;
        }
        File merged = new File(mDirectory, identifier + ".mp4");
        try {
            merged.createNewFile();
        } catch (IOException e) {
            listener.onSessionItemsMergeFailed(this, identifier, e);
            return;
        }
        listener.onSessionItemsMergeCompleted(this, identifier, merged.getAbsolutePath());
    }
}
