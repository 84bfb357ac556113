/*
 * Runs under Robolectric as one JUnit test that acts as the Unity game. It starts a
 * UnityPlayerActivity and calls the static bridges in turn: collector analytics, haptics, Remote
 * Config custom signals, billing, Unity Social and the play session. It prints what each returns
 * or records. The collector section runs a local CollectorServer on a free port and waits for the
 * requests it receives. The other sections read results from shadows, from the billing client's
 * launched flows, or from UnityPlayer's recorded messages. Those messages pile up until
 * printUnityMessages prints and clears them.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Vibrator;

import com.android.billingclient.api.BillingFlowParams;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.BillingBridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.unitysocial.PlaySession;
import com.zenbevio.unitysocial.UnityWrapper;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;

import analytics.collector.server.CollectorServer;

import io.garrivo.analytics.unity.CollectorBridge;
import io.garrivo.haptics.HapticHelper;
import io.garrivo.remoteconfig.CustomSignalsBridge;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays Unity: calls the static entry points as the game would and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void unityCallsTheBridges() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        System.out.println("== Collector (server stand-in on 127.0.0.1)");
        // Port 0 lets the system choose a free port, and getUrl gives the address that is passed
        // to initialize.
        CollectorServer server = new CollectorServer(0);
        server.start();
        // The device id, user id and user property are used before initialize to show how the
        // bridge answers early calls.
        System.out.println("device id before initialize: " + CollectorBridge.getDeviceId());
        CollectorBridge.setUserId("player-7");
        CollectorBridge.setUserProperty("tier", "gold");
        // initialize is called first with an empty token and then with one, and both results are
        // printed.
        System.out.println("initialize without token: " + CollectorBridge.initialize(activity, "", server.getUrl(), null, 5_000, 30_000));
        System.out.println("initialize: " + CollectorBridge.initialize(activity, "ac-demo", server.getUrl(), null, 5_000, 30_000));
        Thread.sleep(1_000); // the collector reads the device identifiers and makes its first flush
        CollectorBridge.logEvent("level_end", "{\"score\":3,\"path\":[1,{\"boss\":true}]}");
        // The second event carries malformed JSON parameters.
        CollectorBridge.logEvent("bad_params", "{oops");
        System.out.println("device id: " + CollectorBridge.getDeviceId());
        Robolectric.buildActivity(Activity.class).setup().pause().stop(); // the game goes to the background: flush
        // Waits up to 15 seconds for one request. The loop below waits for two in all, so the
        // priority event's request is counted after the background flush.
        server.awaitRequests(1, 15_000);
        CollectorBridge.logEvent("purchase", "{\"sku\":\"gems\",\"price\":1.99}"); // a priority event
        // Each request prints its path, its content-encoding header and its body.
        for (CollectorServer.Received request : server.awaitRequests(2, 15_000)) {
            System.out.println("server got POST " + request.path + " (" + request.headers.get("content-encoding") + "): " + request.body);
        }
        server.stop();

        System.out.println("== Haptics");
        // This one-shot comes before init, to show how the helper acts without an activity.
        HapticHelper.vibrateOneShot(100, 200);
        System.out.println("before init: hasVibrator=" + HapticHelper.hasVibrator());
        HapticHelper.init(activity);
        HapticHelper.vibrateOneShot(120, 200);
        // The pause gives the one-shot time to reach the Vibrator before its shadow's last
        // duration is read.
        Thread.sleep(300);
        System.out.println("after init: hasVibrator=" + HapticHelper.hasVibrator()
                + ", last one-shot ms=" + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        System.out.println("== Remote Config custom signals");
        // The signals mix doubles, a string and a null, and the next call passes malformed JSON.
        // The stored signals are printed only after both calls.
        CustomSignalsBridge.setCustomSignals("{\"level\":3.0,\"ratio\":2.5,\"tier\":\"gold\",\"old\":null}", 7);
        CustomSignalsBridge.setCustomSignals("{bad", 8);
        System.out.println("Remote Config holds " + FirebaseRemoteConfig.getInstance().getCustomSignals());
        printUnityMessages();

        System.out.println("== Billing");
        // The lambda receives the product id and order id if a purchase completes, and here it
        // only prints them.
        BillingBridge.launchBillingFlow(activity, "premium_monthly", true,
                (productId, orderId) -> System.out.println("purchased " + productId + " " + orderId));
        // Each launched flow's first product-details entry gives the product id and offer token
        // that were used.
        for (BillingFlowParams flow : BillingBridge.getBillingClient().getLaunchedFlows()) {
            BillingFlowParams.ProductDetailsParams params = flow.getProductDetailsParamsList().get(0);
            System.out.println("purchase flow launched: " + params.getProductDetails().getProductId()
                    + " with offer token " + params.getOfferToken());
        }
        System.out.println("no purchase completes: the store answers unpaid");

        System.out.println("== Unity Social");
        UnityWrapper wrapper = UnityWrapper.getInstance();
        wrapper.addTags("[\"vip\"]");
        wrapper.setColorTheme("{\"primary\":\"#ff0000\"}");
        wrapper.initialize("game-1", "SocialGO", "{\"backend\":\"fcm\",\"senderId\":\"42\"}");
        // Idling lets initialization work posted to the main looper run before the later wrapper
        // calls.
        idle();
        wrapper.setGameState("level-3");
        wrapper.startSession();
        wrapper.endSession("{\"score\":3}");
        // "not json" is malformed input for setFlags.
        wrapper.setFlags("not json");
        // pauseEngine is private, so it is reached by reflection, and setAccessible must come
        // before invoke.
        Method pauseEngine = UnityWrapper.class.getDeclaredMethod("pauseEngine", boolean.class);
        pauseEngine.setAccessible(true);
        pauseEngine.invoke(wrapper, true);
        // Idling before the read lets the posted pause work reach the player.
        idle();
        UnityPlayer player = playerOf(activity);
        System.out.println("pauseEngine(true): player paused=" + player.isPaused() + ", focus=" + player.hasWindowFocus());
        pauseEngine.invoke(wrapper, false);
        idle();
        System.out.println("pauseEngine(false): player paused=" + player.isPaused() + ", focus=" + player.hasWindowFocus());

        System.out.println("== Game session");
        // The session is begun, tagged, sent one event while running, paused and resumed. isActive
        // is read before end.
        PlaySession.init("client-1", "{\"data\":[]}", "{\"data\":[]}");
        PlaySession.begin();
        PlaySession.activateTag("boss");
        PlaySession.sendEvent(Map.of("score", 10.0));
        PlaySession.pause();
        PlaySession.resume();
        System.out.println("active=" + PlaySession.isActive());
        PlaySession.end();
        // getSessionEvents returns a copy of the event list, and end does not clear it, so the
        // ended session's events are still there.
        for (GameServicesNativeWrapper.SessionEvent event : GameServicesNativeWrapper.getSessionEvents()) {
            System.out.println("session event " + event.metrics + " tags " + event.tags);
        }
        printUnityMessages();
    }

    private static void printUnityMessages() {
        for (String[] m : UnityPlayer.getSentMessages()) {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
        }
        // Clearing after printing means the next call shows only newer messages.
        UnityPlayer.clearSentMessages();
    }

    private static UnityPlayer playerOf(Activity activity) throws Exception {
        // The player lives in the activity's private mUnityPlayer field, so it is read by
        // reflection.
        java.lang.reflect.Field field = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        field.setAccessible(true);
        return (UnityPlayer) field.get(activity);
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
