package com.zenbevio.unitysocial.communication;

import com.zenbevio.unitysocial.PlaySession;
import com.zenbevio.unitysocial.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The game-services core behind {@link PlaySession} and the USGameServicesManager module. It keeps
 * one play session (its id, state, the active tags and the events sent in it, each with its metrics
 * and tags) and the login, and reports every change of the session through PlaySession's private
 * static on*Session callbacks, as its native form calls them.
 */
public final class GameServicesNativeWrapper {

    private enum State { NONE, RUNNING, PAUSED }

    /** An event sent during a session: its metrics and the tags active when it was sent. */
    public static final class SessionEvent {
        public final Map<String, Double> metrics;
        public final Set<String> tags;

        SessionEvent(Map<String, Double> metrics, Set<String> tags) {
            this.metrics = Collections.unmodifiableMap(metrics);
            this.tags = Collections.unmodifiableSet(tags);
        }
    }

    private static String sClientId = null;
    private static String sSessionId = null;
    private static State sState = State.NONE;
    private static final Set<String> sActiveTags = new LinkedHashSet<>();
    private static final List<SessionEvent> sEvents = new ArrayList<>();
    private static String sUserId = null;
    private static String sAccessToken = null;

    private GameServicesNativeWrapper() {}

    public static synchronized void initialize(String clientId, String bakedAchievements,
                                               String bakedLeaderboards) {
        sClientId = clientId;
        Logger.debug("Game services initialized for %s", clientId);
    }

    public static synchronized void setLogin(String userId, String accessToken, int callbackId) {
        sUserId = userId;
        sAccessToken = accessToken;
        Logger.debug("Game services login: %s (callback %d)", userId, callbackId);
    }

    public static synchronized void playSessionBegin() {
        if (sClientId == null) {
            Logger.warn("Game services are not initialized, can't begin a play session.");
            return;
        }
        if (sState != State.NONE) {
            Logger.warn("A play session is already active.");
            return;
        }
        sSessionId = UUID.randomUUID().toString();
        sState = State.RUNNING;
        sEvents.clear();
        report("onStartSession", sSessionId);
    }

    public static synchronized void playSessionPause() {
        if (sState == State.RUNNING) {
            sState = State.PAUSED;
            report("onPauseSession", null);
        }
    }

    public static synchronized void playSessionResume() {
        if (sState == State.PAUSED) {
            sState = State.RUNNING;
            report("onResumeSession", null);
        }
    }

    public static synchronized void playSessionEnd() {
        if (sState != State.NONE) {
            sState = State.NONE;
            report("onEndSession", null);
        }
    }

    public static synchronized void playSessionCancel() {
        if (sState != State.NONE) {
            sState = State.NONE;
            sEvents.clear();
            report("onCancelSession", null);
        }
    }

    /** True from begin until end or cancel, paused or not. */
    public static synchronized boolean playSessionIsActive() {
        return sState != State.NONE;
    }

    public static synchronized void playSessionActivateTag(String tag) {
        sActiveTags.add(tag);
    }

    public static synchronized void playSessionDeactivateTag(String tag) {
        sActiveTags.remove(tag);
    }

    /** Records an event of the running session with its metrics, tagged with the active tags and the given ones. */
    public static synchronized void playSessionSendEvent2(String[] metricIds, double[] metricValues,
                                                          String[] tags) {
        if (sState != State.RUNNING) {
            Logger.warn("No running play session, event dropped.");
            return;
        }
        Map<String, Double> metrics = new LinkedHashMap<>();
        for (int i = 0; i < metricIds.length; i++) {
            metrics.put(metricIds[i], metricValues[i]);
        }
        Set<String> eventTags = new LinkedHashSet<>(sActiveTags);
        Collections.addAll(eventTags, tags);
        sEvents.add(new SessionEvent(metrics, eventTags));
    }

    /** The events of the current (or last ended) session; a cancelled session keeps none. */
    public static synchronized List<SessionEvent> getSessionEvents() {
        return new ArrayList<>(sEvents);
    }

    private static void report(String callbackName, String sessionId) {
        try {
            Method callback = sessionId != null
                    ? PlaySession.class.getDeclaredMethod(callbackName, String.class)
                    : PlaySession.class.getDeclaredMethod(callbackName);
            callback.setAccessible(true);
            if (sessionId != null) {
                callback.invoke(null, sessionId);
            } else {
                callback.invoke(null);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Error reporting %s: %s", callbackName, e);
        }
    }
}
