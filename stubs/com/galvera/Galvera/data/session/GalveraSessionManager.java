/*
 * Stand-in for the Galvera recorder's session list (outside code, not served here): the sessions
 * recorded so far, in order.
 */
package com.galvera.Galvera.data.session;

import java.util.ArrayList;

public class GalveraSessionManager {
    private static final ArrayList<GalveraSession> sSessions = new ArrayList<>();

    public static synchronized void addSession(GalveraSession session) {
        sSessions.add(session);
    }

    public static synchronized ArrayList<GalveraSession> getSessions() {
        return new ArrayList<>(sSessions);
    }

    public static synchronized GalveraSession lookupSession(String id) {
        for (GalveraSession session : sSessions) {
            if (session.getId().equals(id)) {
                return session;
            }
        }
        return null;
    }
}
