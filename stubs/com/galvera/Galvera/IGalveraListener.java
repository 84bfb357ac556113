/*
 * Stand-in for the Galvera screen recorder's listener (outside code, not served here): the events
 * the recorder reports to its host.
 */
package com.galvera.Galvera;

public interface IGalveraListener {
    void onGalveraReadyForRecording(int enabled);

    void onGalveraRecordingStarted();

    void onGalveraRecordingStopped();

    void onGalveraFaceCamSessionStarted();

    void onGalveraFaceCamRecordingPermission(int granted);

    void onGalveraFaceCamSessionStopped();

    void onGalveraThumbnailReadyAtTextureId(int textureId, int portraitMode);
}
