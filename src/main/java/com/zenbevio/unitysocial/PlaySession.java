/*
 * Static bridge for play sessions. Each public lifecycle, tag and metric call is passed unchanged
 * to GameServicesNativeWrapper, and init hands it the client ID and the baked achievement and
 * leaderboard strings. In the other direction, the private @Keep on* methods relay session events
 * to the single listener stored by setSessionCallbacks; nothing in this class calls them. That
 * listener is one static slot shared by all callers, and while it is null every event is dropped.
 */
package com.zenbevio.unitysocial;

import com.zenbevio.unitysocial.internal.annotations.Keep;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;

import java.util.Map;
import java.util.Set;

@Keep
public class PlaySession {
    
    @Keep
    public static interface PlaySessionEventListener {
        void onStartSession(String sessionId);
        void onEndSession();
        void onCancelSession();
        void onPauseSession();
        void onResumeSession();
    }
    
    /**
     * Each setSessionCallbacks call replaces this slot rather than adding to it, and passing null
     * turns event relaying off.
     */
    static PlaySessionEventListener listener = null;
    
    public static void init(String clientID, String bakedAchievements, String bakedLeaderboards) {
        GameServicesNativeWrapper.initialize(clientID, bakedAchievements, bakedLeaderboards);
    }
    
    public static void begin() {
        GameServicesNativeWrapper.playSessionBegin();
    }

    public static void end() {
        GameServicesNativeWrapper.playSessionEnd();
    }
    
    public static void pause() {
        GameServicesNativeWrapper.playSessionPause();
    }
    
    public static void resume() {
        GameServicesNativeWrapper.playSessionResume();
    }
    
    public static boolean isActive() {
        return GameServicesNativeWrapper.playSessionIsActive();
    }
    
    public static void activateTag(String tag) {
        GameServicesNativeWrapper.playSessionActivateTag(tag);
    }
    
    public static void deactivateTag(String tag) {
        GameServicesNativeWrapper.playSessionDeactivateTag(tag);
    }
    
    public static void cancel() {
        GameServicesNativeWrapper.playSessionCancel();
    }
    
    /**
     * Splits the map into two parallel arrays in keySet order, so metricIds[i] always pairs with
     * metricValues[i], and the third argument is always an empty array. Example: {score=12.0}
     * gives [score] and [12.0], and an empty map gives two zero-length arrays.
     */
    public static void sendEvent(Map<String, Double> metrics) {
        Set<String> metricIdSet = metrics.keySet();
        String[] metricIds = metricIdSet.toArray(new String[metricIdSet.size()]);
        double[] metricValues = new double[metricIds.length];
        for (int i = 0; i < metricIds.length; i++) {
            String metricId = metricIds[i];
            Double metricValue = metrics.get(metricId);
            metricValues[i] = metricValue;
        }
        GameServicesNativeWrapper.playSessionSendEvent2(metricIds, metricValues, new String[0]);
    }

    /**
     * Each relay reads the listener at call time, so a listener set or cleared between events
     * takes effect from the next event on.
     */
    @Keep
    private static void onStartSession(String sessionId) {
        if (listener != null) {
            listener.onStartSession(sessionId);
        }
    }
    
    @Keep
    private static void onEndSession() {
        if (listener != null) {
            listener.onEndSession();
        }
    }
    
    @Keep
    private static void onCancelSession() {
        if (listener != null) {
            listener.onCancelSession();
        }
    }
    
    @Keep
    private static void onPauseSession() {
        if (listener != null) {    
            listener.onPauseSession();
        }
    }
    
    @Keep
    private static void onResumeSession() {
        if (listener != null) {    
            listener.onResumeSession();
        }
    }
    
    public static void setSessionCallbacks(PlaySessionEventListener listener) {
        PlaySession.listener = listener;
    }
}
