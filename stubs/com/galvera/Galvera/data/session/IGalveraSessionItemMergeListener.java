/*
 * Stand-in for the Galvera recorder's merge listener (outside code, not served here).
 */
package com.galvera.Galvera.data.session;

public interface IGalveraSessionItemMergeListener {
    void onSessionItemsMergeCompleted(
            GalveraSession session, GalveraSessionItemIdentifier identifier, String mergedFilePath);

    void onSessionItemsMergeFailed(
            GalveraSession session, GalveraSessionItemIdentifier identifier, Exception e);
}
