/*
 * Runs under Robolectric as one JUnit test that starts a Unity player activity, initializes Unity
 * Social through UnityWrapper, and then calls three native modules the way JS would. It gets the
 * modules from the React context that is current after initialization. Calls that take a callback
 * or a promise get PRINT or PROMISE, which only print what they receive. Messages sent back to
 * Unity and events emitted to JS are read from their recorded lists. The main looper is idled
 * after initialization and after the delegate calls so posted work runs before results are read.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.unitysocial.UnityWrapper;
import com.zenbevio.unitysocial.modules.RecordingManagerModule;
import com.zenbevio.unitysocial.modules.USDelegateModule;
import com.zenbevio.unitysocial.modules.USGameServicesManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the JS side of the social UI: once Unity has initialized Unity Social, it calls the three
 * React modules that the UnitySocial implementation registered and prints their callbacks,
 * promises and events.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {

    /**
     * Prints every argument, using deepToString so nested arrays show their contents.
     */
    private static final Callback PRINT = args -> System.out.println("  callback " + Arrays.deepToString(args));
    /**
     * Prints the resolved value or the rejection message instead of passing either on.
     */
    private static final Promise PROMISE = new Promise() {
        @Override public void resolve(Object value) { System.out.println("  resolved " + value); }
        @Override public void reject(Throwable e) { System.out.println("  rejected " + e.getMessage()); }
    };

    @Test
    public void jsCallsTheModules() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a"); // the recorder runs on ARM devices
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityWrapper.getInstance().initialize("game-1", "SocialGO", "{}");
        // initialize can post to the main looper, so idling comes before the current React context
        // is read.
        idle();
        ReactApplicationContext js = ReactApplicationContext.getCurrent();
        System.out.println("registered modules: " + js.getNativeModules().size());

        System.out.println("== USDelegateModule");
        USDelegateModule delegate = js.getNativeModule(USDelegateModule.class);
        delegate.onInitialized();
        // Generic messages use the eventName@jsonParams form. The pause/resume pair and the plain
        // leaderboard message are compared against what Unity records below.
        delegate.unitySendMessage("UnitySocialReceivedGenericMessage", "CoreGameShouldPause@{}");
        delegate.unitySendMessage("UnitySocialReceivedGenericMessage", "CoreGameShouldResume@{}");
        delegate.unitySendMessage("OnLeaderboardOpened", "{\"id\":\"weekly\"}");
        // Idling first lets any delegate work posted to the main looper record its Unity messages
        // before they are printed.
        idle();
        for (String[] m : UnityPlayer.getSentMessages()) {
            System.out.println("  Unity got " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }

        System.out.println("== USGameServicesManager");
        USGameServicesManager games = js.getNativeModule(USGameServicesManager.class);
        // init and setLogin come before begin, and the metrics event is sent between begin and
        // end, so it falls inside a session.
        games.init("client-1", PRINT);
        WritableMap login = Arguments.createMap();
        login.putString("userID", "player-9");
        login.putString("accessToken", "token-9");
        games.setLogin(login);
        games.begin(PRINT);
        WritableMap metrics = Arguments.createMap();
        metrics.putDouble("score", 42);
        games.sendEvent(metrics, PRINT);
        games.end(PRINT);

        System.out.println("== RecordingManagerModule");
        RecordingManagerModule recorder = js.getNativeModule(RecordingManagerModule.class);
        recorder.initialize();
        recorder.startRecording();
        recorder.stopRecording();
        // A one-element array lets the lambda pass the first session id out to the calls below. It
        // stays null if the callback has not run by then.
        final String[] sessionId = new String[1];
        recorder.getSessions(args -> {
            // args[1] is read as the session list, and its first entry becomes the id used for the
            // merge and data calls.
            sessionId[0] = String.valueOf(((com.facebook.react.bridge.ReadableArray) args[1]).getString(0));
            System.out.println("  sessions " + args[1]);
        });
        recorder.mergeSession(sessionId[0], "SCREEN", PRINT);
        // The lookups are repeated with an unknown id to print how the module answers a missing
        // session.
        recorder.mergeSession("no-such-session", "SCREEN", PRINT);
        WritableMap data = Arguments.createMap();
        data.putString("title", "Boss fight");
        recorder.mergeSessionData(sessionId[0], data, PROMISE);
        recorder.getSessionData(sessionId[0], PROMISE);
        recorder.getSessionData("no-such-session", PROMISE);
        recorder.getThumbnailForSession(sessionId[0], PRINT);
        recorder.getSessionMovieIdentifier(sessionId[0], PRINT);
        recorder.getDeviceFingerprint(PROMISE);

        System.out.println("== events sent to JS");
        // Each emitted event is printed as its name followed by its payload.
        for (Object[] event : js.getEmittedEvents()) {
            System.out.println("  " + event[0] + " " + event[1]);
        }
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
