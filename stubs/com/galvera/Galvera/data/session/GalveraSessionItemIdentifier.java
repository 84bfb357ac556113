/*
 * Stand-in for the Galvera recorder's session item kinds (outside code, not served here).
 */
package com.galvera.Galvera.data.session;

public enum GalveraSessionItemIdentifier {
    SCREEN,
    SCREEN_TRIM_TMP,
    SCREEN_TRIMMED,
    CAMERA,
    CAMERA_TRIMMED,
    MICROPHONE,
    MICROPHONE_TRIMMED,
    MICROPHONE_TRIM_TMP,
    THUMBNAIL
}
