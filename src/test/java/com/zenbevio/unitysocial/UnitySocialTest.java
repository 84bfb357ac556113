/*
 * Exercises the UnityWrapper singleton under Robolectric. State set before initialize reaches the
 * UI in its initialize event, and later calls become JS events on the current React context.
 * Engine pause requests reach the player after a 100 ms delay, and messages from the UI either run
 * the listener's handlers or go on to Unity. The wrapper and the recorded Unity messages outlive a
 * test, so setUp resets the wrapper's fields, clears the messages and builds a fresh activity.
 * Work the wrapper posts runs only when a test advances the main looper with idle, which is why
 * the assertions follow idle calls.
 */
package com.zenbevio.unitysocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;
import com.zenbevio.unitysocial.modules.RecordingManagerModule;
import com.zenbevio.unitysocial.modules.USDelegateModule;
import com.zenbevio.unitysocial.modules.USGameServicesManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitySocialTest {
    /**
     * Game object name passed to initialize; the tests expect every message sent to Unity to
     * target it.
     */
    private static final String LISTENER = "SocialGameObject";
    /**
     * Unity method that receives "Name@json" messages from the UI; the part before @ selects the
     * handler.
     */
    private static final String GENERIC = "UnitySocialReceivedGenericMessage";

    /**
     * setUp resets this object's fields in place rather than replacing it, so code that also calls
     * getInstance sees the reset state.
     */
    private final UnityWrapper wrapper = UnityWrapper.getInstance();
    private UnityPlayerActivity activity;
    private UnityPlayer player;
    /**
     * Values passed to the pause callback, in call order.
     */
    private final List<Boolean> pauseCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // UnityWrapper is a process-wide singleton that initializes once: give it a fresh state.
        Constructor<UnityWrapper> constructor = UnityWrapper.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // A freshly constructed instance supplies each field's starting value; copying its
        // non-static fields onto the singleton undoes what an earlier test left, while static
        // fields stay as they are.
        UnityWrapper fresh = constructor.newInstance();
        for (Field field : UnityWrapper.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(wrapper, field.get(fresh));
            }
        }
        // The sent-message list is static and would otherwise carry messages from earlier tests.
        UnityPlayer.clearSentMessages();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The player the activity created, read from its private field so that pause and focus can
        // be checked.
        player = (UnityPlayer) get(activity, UnityPlayerActivity.class, "mUnityPlayer");
    }

    // The state set before initialize is applied to the implementation.
    @Test
    public void initializeAppliesPendingStateAndReportsSupported() throws Exception {
        wrapper.setColorTheme("{\"primary\":\"#ff0000\"}");
        wrapper.addTags("[\"a\",\"b\"]");
        wrapper.removeTags("[\"b\"]");
        wrapper.setFlags("[\"f1\"]");
        wrapper.setGameState("level-3");
        wrapper.enableEntryPointUpdatesWithImageSize(64);
        wrapper.setManifestServer("https://manifest.example");

        wrapper.initialize("game-1", LISTENER, "{\"backend\":\"fcm\",\"senderId\":\"42\"}");
        // Initialization finishes in work posted to the main looper, so nothing is sent until
        // idle(0) runs it.
        assertTrue(UnityPlayer.getSentMessages().isEmpty());
        idle(0);

        assertSent(LISTENER, "UnitySocialInitialized", "{\"isSupported\":true}");
        assertTrue(wrapper.isSupported());
        assertTrue(wrapper.isReady());
        assertSame(activity, AppIdProvider.getActivity());
        ReactApplicationContext ctx = reactContext();
        assertNotNull(ctx.getNativeModule(USDelegateModule.class));
        assertNotNull(ctx.getNativeModule(USGameServicesManager.class));
        assertNotNull(ctx.getNativeModule(RecordingManagerModule.class));

        // The initialize event carries the pending state: adding tags a and b and then removing b
        // leaves only a, and the push options' backend and senderId keys arrive as pushBackend and
        // pushSenderId.
        ReadableMap init = event(ctx, "initialize");
        assertEquals("game-1", init.getString("clientId"));
        assertEquals("fcm", init.getString("pushBackend"));
        assertEquals("42", init.getString("pushSenderId"));
        assertEquals("#ff0000", init.getMap("colorTheme").getString("primary"));
        assertEquals(1, init.getArray("tags").size());
        assertEquals("a", init.getArray("tags").getString(0));
        assertEquals("f1", init.getArray("flags").getString(0));
        assertEquals("level-3", init.getString("gameState"));
        assertEquals(64, init.getInt("entryPointImageSize"));
        assertEquals("https://manifest.example", init.getString("manifestServer"));
    }

    @Test
    public void badPushOptionsAreLoggedAndInitGoesOn() throws Exception {
        wrapper.initialize("game-1", LISTENER, "{not json");
        idle(0);
        assertSent(LISTENER, "UnitySocialInitialized", "{\"isSupported\":true}");
        // Malformed push options only leave the push keys out of the initialize event;
        // initialization still completes.
        assertFalse(event(reactContext(), "initialize").hasKey("pushBackend"));
    }

    @Test
    public void callsReachTheUiParsedFromTheirJson() throws Exception {
        init();
        ReactApplicationContext ctx = reactContext();
        // Counting from here leaves out the events emitted during init.
        int before = ctx.getEmittedEvents().size();

        wrapper.addTags("[\"x\",\"y\"]");
        wrapper.removeTags("[\"y\"]");
        wrapper.setFlags("[\"beta\"]");
        wrapper.setGameState("{\"level\":4}");
        wrapper.setColorTheme("{\"accent\":\"#00ff00\"}");
        wrapper.startSession();
        wrapper.endSession("{\"score\":3}");
        wrapper.entryPointClicked("badge");
        wrapper.showNotifications();
        wrapper.hideNotifications();
        wrapper.enableEntryPointUpdatesWithImageSize(32);
        wrapper.disableEntryPointUpdates();
        call(wrapper, "unityMessageReceived", new Class<?>[] {String.class, String.class}, "levelUp", "{\"to\":5}");
        // unreadable JSON is logged and goes nowhere
        wrapper.addTags("[oops");
        wrapper.setFlags("nope");
        wrapper.setColorTheme("nope");
        wrapper.endSession("{bad");

        List<String> names = new ArrayList<>();
        // Only each event's name is kept; the four calls with unreadable JSON must add none, so
        // the list ends with unityMessageReceived.
        for (Object[] e : ctx.getEmittedEvents().subList(before, ctx.getEmittedEvents().size())) {
            names.add((String) e[0]);
        }
        assertEquals(List.of("addTags", "removeTags", "setFlags", "setGameState", "setColorTheme",
                "startSession", "endSession", "entryPointClicked", "showNotifications", "hideNotifications",
                "enableEntryPointUpdates", "disableEntryPointUpdates", "unityMessageReceived"), names);
        // The addTags event carries exactly the tags passed in, x then y, not the set left after
        // removal.
        assertEquals("y", event(ctx, "addTags").getArray("tags").getString(1));
        assertEquals("beta", event(ctx, "setFlags").getArray("flags").getString(0));
        // Unlike the initialize event, the setColorTheme event puts the theme's keys at its top
        // level.
        assertEquals("#00ff00", event(ctx, "setColorTheme").getString("accent"));
        assertEquals(3, event(ctx, "endSession").getInt("score"));
        assertEquals("badge", event(ctx, "entryPointClicked").getString("type"));
        assertEquals(32, event(ctx, "enableEntryPointUpdates").getInt("imageSize"));
        assertEquals("levelUp", event(ctx, "unityMessageReceived").getString("methodName"));
        // The payload of unityMessageReceived is passed on as the raw JSON string, not parsed.
        assertEquals("{\"to\":5}", event(ctx, "unityMessageReceived").getString("data"));

        Map<String, Object> state = new HashMap<>();
        state.put("badge", 3);
        // Entry point state set on the implementation is read back through the wrapper as a JSON
        // string.
        implementation().setEntryPointState(state);
        assertEquals("{\"badge\":3}", wrapper.getEntryPointState());
    }

    @Test
    public void pauseEngineTellsTheCallbackAndPausesThePlayerLater() throws Exception {
        init();
        call(wrapper, "setPauseCallback", new Class<?>[] {UnityWrapper.OnPauseCallback.class},
                (UnityWrapper.OnPauseCallback) pauseCalls::add);
        // Focus is given first so the test can see pausing take it away.
        player.windowFocusChanged(true);

        pauseEngine(true);
        // The callback hears the request at once, but the player changes only after 100 ms: not at
        // 99, and only after one more.
        assertEquals(List.of(true), pauseCalls);
        idle(99);
        assertFalse(player.isPaused());
        idle(1);
        assertTrue(player.isPaused());
        assertFalse(player.hasWindowFocus());

        // a change made within the delay replaces the pending one
        pauseEngine(false);
        idle(50);
        // The pending resume, 50 ms old, is replaced, so 100 ms later the player is still paused;
        // the callback still hears every call, giving true, false, true, false.
        pauseEngine(true);
        idle(100);
        assertTrue(player.isPaused());
        pauseEngine(false);
        idle(100);
        assertFalse(player.isPaused());
        // Resuming gives the window focus back.
        assertTrue(player.hasWindowFocus());
        assertEquals(List.of(true, false, true, false), pauseCalls);
    }

    // The UI's messages run the listener's @BridgeHandler methods or reach Unity
    @Test
    public void uiMessagesRunBridgeHandlersOrReachUnity() throws Exception {
        init();
        USDelegateModule delegate = reactContext().getNativeModule(USDelegateModule.class);

        // running: the pause handler pauses the engine, Unity hears nothing
        delegate.unitySendMessage(GENERIC, "CoreGameShouldPause@{}");
        // Pausing through the handler takes the same 100 ms delay as pauseEngine.
        idle(100);
        assertTrue(UnityPlayer.getSentMessages().isEmpty());
        assertTrue(player.isPaused());

        // already paused: left to the game
        delegate.unitySendMessage(GENERIC, "CoreGameShouldPause@{}");
        assertSent(LISTENER, GENERIC, "CoreGameShouldPause@{}");

        // resume: the engine resumes and the game is told too
        delegate.unitySendMessage(GENERIC, "CoreGameShouldResume@{}");
        // The resume message is forwarded at once, while the engine resumes only after the delay.
        assertSent(LISTENER, GENERIC, "CoreGameShouldResume@{}");
        idle(100);
        assertFalse(player.isPaused());

        // A generic message with no handler is forwarded unchanged, payload included.
        delegate.unitySendMessage(GENERIC, "SomethingElse@{\"a\":1}");
        assertSent(LISTENER, GENERIC, "SomethingElse@{\"a\":1}");
        // Messages for other Unity methods bypass the handlers and keep their method name.
        delegate.unitySendMessage("UnitySocialFriendsChanged", "{\"count\":2}");
        assertSent(LISTENER, "UnitySocialFriendsChanged", "{\"count\":2}");
    }

    @Test
    public void selfieModeKeepsTheEngineRunning() throws Exception {
        init();
        USDelegateModule delegate = reactContext().getNativeModule(USDelegateModule.class);
        pauseEngine(true);
        idle(100);

        // Opening selfie mode forwards the message, and it also resumes a paused engine and
        // restores focus.
        delegate.unitySendMessage("UnitySocialOpenSelfieMode", "{}");
        assertSent(LISTENER, "UnitySocialOpenSelfieMode", "{}");
        idle(100);
        assertFalse(player.isPaused());
        assertTrue(player.hasWindowFocus());

        UnityPlayer.clearSentMessages();
        // While selfie mode is open, both messages are swallowed: Unity hears nothing and the
        // engine keeps running.
        delegate.unitySendMessage(GENERIC, "CoreGameShouldPause@{}");
        delegate.unitySendMessage(GENERIC, "CoreGameShouldResume@{}");
        idle(100);
        assertTrue(UnityPlayer.getSentMessages().isEmpty());
        assertFalse(player.isPaused());

        // once closed, the pause handler pauses the engine again
        call(wrapper, "unityMessageReceived", new Class<?>[] {String.class, String.class}, "selfieModeClosed", "");
        delegate.unitySendMessage(GENERIC, "CoreGameShouldPause@{}");
        idle(100);
        assertTrue(UnityPlayer.getSentMessages().isEmpty());
        assertTrue(player.isPaused());
    }

    @Test
    public void broadcastsSetWindowFocusAndRunAfterInit() throws Exception {
        init();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // The same intent is sent twice with its focus extra overwritten; LocalBroadcastManager
        // delivers through the main looper, so each send needs idle(0) before the check.
        Intent focus = new Intent("com.zenbevio.unitysocial.internal.window_focus_changed");
        broadcasts.sendBroadcast(focus.putExtra("com.zenbevio.unitysocial.internal.has_window_focus", true));
        idle(0);
        assertTrue(player.hasWindowFocus());
        broadcasts.sendBroadcast(focus.putExtra("com.zenbevio.unitysocial.internal.has_window_focus", false));
        idle(0);
        assertFalse(player.hasWindowFocus());

        List<String> received = new ArrayList<>();
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("executeRunAfterInit"));
        // The delegate's onInitialized must send an executeRunAfterInit broadcast, which the
        // receiver registered above catches.
        reactContext().getNativeModule(USDelegateModule.class).onInitialized();
        idle(0);
        assertEquals(List.of("executeRunAfterInit"), received);
    }

    @Test
    public void bridgeHandlersWithParametersAndTheFallbackToUnity() {
        // The delegate is built directly around a listener, without initialize, so only the
        // handler lookup is under test.
        h implementation = new h();
        ScoreListener listener = new ScoreListener();
        implementation.setListener(listener);
        USDelegateModule delegate = new USDelegateModule(
                new ReactApplicationContext(activity.getApplicationContext()), implementation);

        delegate.unitySendMessage(GENERIC, "Score@{\"points\":5}");
        delegate.unitySendMessage(GENERIC, "Score@{\"points\":0}");
        delegate.unitySendMessage(GENERIC, "Score@{bad");
        delegate.unitySendMessage(GENERIC, "Wrong@{}");
        // With 5 points the message is handled. With 0 points the handler runs but returns false,
        // so the message falls back to Unity. Unreadable JSON and the unregistered Wrong skip the
        // handler and go straight to the fallback. Each fallback carries the full name@data
        // string.
        assertEquals(List.of("score 5", "score 0", "unity Score@{\"points\":0}", "unity Score@{bad",
                "unity Wrong@{}"), listener.calls);
    }

    public static class ScoreListener extends UnitySocial.Listener {
        final List<String> calls = new ArrayList<>();

        /**
         * Returning false passes the message on, so only positive points count as handled.
         */
        @BridgeHandler(eventName = "Score", hasParameters = true)
        public boolean onScore(JSONObject params) {
            calls.add("score " + params.optInt("points"));
            return params.optInt("points") > 0;
        }

        // parameters must be a JSONObject: not registered
        @BridgeHandler(eventName = "Wrong", hasParameters = true)
        public boolean wrong(String params) {
            calls.add("wrong");
            return true;
        }

        /**
         * Receives the fallback messages in the place of Unity; only the data string is recorded.
         */
        private void unitySendMessage(String method, String data) {
            calls.add("unity " + data);
        }
    }

    @Test
    public void playSessionAndJsCallsDriveOneSession() throws Exception {
        init();
        ReactApplicationContext ctx = reactContext();
        USGameServicesManager gameServices = ctx.getNativeModule(USGameServicesManager.class);
        // PlaySession is static; cancelling first drops any session a previous test left open.
        PlaySession.cancel();
        int before = ctx.getEmittedEvents().size();

        PlaySession.init("client-1", "{\"data\":[]}", "{\"data\":[]}");
        PlaySession.begin();
        assertTrue(PlaySession.isActive());
        PlaySession.activateTag("boss");
        PlaySession.sendEvent(Collections.singletonMap("score", 10.0));
        PlaySession.deactivateTag("boss");
        PlaySession.pause();
        PlaySession.sendEvent(Collections.singletonMap("score", 99.0)); // dropped while paused
        PlaySession.resume();
        PlaySession.end();
        assertFalse(PlaySession.isActive());
        // One session event remains: the send made while paused is dropped, and boss is listed
        // although it was deactivated before end.
        List<GameServicesNativeWrapper.SessionEvent> events = GameServicesNativeWrapper.getSessionEvents();
        assertEquals(1, events.size());
        assertEquals(Map.of("score", 10.0), events.get(0).metrics);
        assertEquals(List.of("boss"), new ArrayList<>(events.get(0).tags));

        List<Object[]> answers = new ArrayList<>();
        // The JS-facing methods drive the same kind of session; four answers arrive through the
        // callbacks of init, begin, sendEvent and end, and setLogin adds none.
        gameServices.init("client-1", answers::add);
        WritableMap login = Arguments.createMap();
        login.putString("userID", "u1");
        login.putString("accessToken", "t1");
        gameServices.setLogin(login);
        gameServices.begin(answers::add);
        WritableMap metrics = Arguments.createMap();
        metrics.putDouble("kills", 3);
        gameServices.sendEvent(metrics, answers::add);
        gameServices.end(answers::add);
        assertEquals(4, answers.size());
        // The first answer, from init, has null as its first argument.
        assertNull(answers.get(0)[0]);
        // The recorded events now hold only this session's metrics, with the JS number read back
        // as a double.
        assertEquals(Map.of("kills", 3.0), GameServicesNativeWrapper.getSessionEvents().get(0).metrics);

        PlaySession.begin();
        PlaySession.sendEvent(Collections.singletonMap("score", 1.0));
        // A cancelled session keeps none of its events.
        PlaySession.cancel();
        assertTrue(GameServicesNativeWrapper.getSessionEvents().isEmpty());

        List<String> names = new ArrayList<>();
        List<String> sessionIds = new ArrayList<>();
        for (Object[] e : ctx.getEmittedEvents().subList(before, ctx.getEmittedEvents().size())) {
            names.add((String) e[0]);
            if ("USGameServicesSessionBegin".equals(e[0])) {
                sessionIds.add(((ReadableMap) e[1]).getString("sessionId"));
            }
        }
        // The eight names cover three sessions in turn: native begin, pause, resume and end; JS
        // begin and end; native begin and cancel. Sending events emits no session event.
        assertEquals(List.of("USGameServicesSessionBegin", "USGameServicesSessionPause",
                "USGameServicesSessionResume", "USGameServicesSessionEnd", "USGameServicesSessionBegin",
                "USGameServicesSessionEnd", "USGameServicesSessionBegin", "USGameServicesSessionCancel"), names);
        // Each begin carries a session id; the first is non-empty and differs from the second.
        assertEquals(3, sessionIds.size());
        assertFalse(sessionIds.get(0).isEmpty());
        assertFalse(sessionIds.get(0).equals(sessionIds.get(1)));
    }

    private void init() {
        // Null push options, then idle(0) to let initialization finish; the messages it sent are
        // cleared so that assertSent sees only the test's own.
        wrapper.initialize("game-1", LISTENER, null);
        idle(0);
        UnityPlayer.clearSentMessages();
    }

    private void pauseEngine(boolean paused) throws Exception {
        call(wrapper, "pauseEngine", new Class<?>[] {boolean.class}, paused);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private UnitySocial implementation() throws Exception {
        return (UnitySocial) get(wrapper, UnityWrapper.class, "mUnitySocial");
    }

    private ReactApplicationContext reactContext() {
        return ReactApplicationContext.getCurrent();
    }

    /** The data of the last JS event of that name. */
    private static ReadableMap event(ReactApplicationContext ctx, String name) {
        // Every event is scanned and a match overwrites the previous one, so a later event wins;
        // the assertion names the event when none matched.
        ReadableMap found = null;
        for (Object[] e : ctx.getEmittedEvents()) {
            if (name.equals(e[0])) {
                found = (ReadableMap) e[1];
            }
        }
        assertNotNull(name, found);
        return found;
    }

    private static void assertSent(String gameObject, String method, String data) {
        List<String[]> sent = UnityPlayer.getSentMessages();
        assertFalse(sent.isEmpty());
        // Only the most recent message is compared; earlier ones go unchecked.
        assertArrayEquals(new String[] {gameObject, method, data}, sent.get(sent.size() - 1));
    }

    private static Object get(Object target, Class<?> cls, String name) throws Exception {
        // The declaring class is passed in because getDeclaredField does not search superclasses.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod on the runtime class finds only methods declared there, not inherited
        // ones; setAccessible lets private ones be invoked.
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
