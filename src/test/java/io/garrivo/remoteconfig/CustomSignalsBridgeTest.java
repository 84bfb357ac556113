/*
 * Tests CustomSignalsBridge.setCustomSignals, which takes a JSON object and an id. It sets Remote
 * Config custom signals and then sends Unity one OnComplete message to CustomSignalsBridge, whose
 * payload is the id, a bar, and error text that is empty on success. Signals persist across calls
 * on the Remote Config instance, which the null-removal test relies on.
 */
package io.garrivo.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomSignalsBridgeTest {

    @Before
    public void clearMessages() {
        // Cleared so onlyReply sees only this test's messages.
        UnityPlayer.clearSentMessages();
    }

    private static Map<String, Object> signals() {
        return FirebaseRemoteConfig.getInstance().getCustomSignals();
    }

    private static String onlyReply() {
        List<String[]> sent = UnityPlayer.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals("CustomSignalsBridge", sent.get(0)[0]);
        assertEquals("OnComplete", sent.get(0)[1]);
        // The message payload, for example 7| after call id 7 succeeds.
        return sent.get(0)[2];
    }

    @Test
    public void signalsReachRemoteConfigAndUnityHearsBack() {
        CustomSignalsBridge.setCustomSignals("{\"r1_level\":3.0}", 7);

        // 3.0 has no fraction, so it is stored as a Long.
        assertEquals(3L, signals().get("r1_level"));
        assertEquals("7|", onlyReply());
    }

    @Test
    public void fractionsStayDoubleOthersGoAsStringsNullRemoves() {
        CustomSignalsBridge.setCustomSignals("{\"r1_gone\":\"x\"}", 1);
        assertTrue(signals().containsKey("r1_gone"));
        // Cleared so onlyReply counts only the second call's reply.
        UnityPlayer.clearSentMessages();

        CustomSignalsBridge.setCustomSignals(
                "{\"r1_ratio\":2.5,\"r1_count\":12,\"r1_name\":\"gold\",\"r1_vip\":true,\"r1_gone\":null}", 2);

        Map<String, Object> s = signals();
        assertEquals(2.5, s.get("r1_ratio"));
        assertEquals(12L, s.get("r1_count"));
        assertEquals("gold", s.get("r1_name"));
        // Booleans are stored as strings.
        assertEquals("true", s.get("r1_vip"));
        // A JSON null removes the signal set by the earlier call.
        assertFalse(s.containsKey("r1_gone"));
        assertEquals("2|", onlyReply());
    }

    @Test
    public void unreadableJsonReportsTheError() {
        CustomSignalsBridge.setCustomSignals("{\"r1_bad\":", 9);

        String reply = onlyReply();
        // After the id and bar, non-empty error text follows.
        assertTrue(reply, reply.startsWith("9|") && reply.length() > 2);
        // Unreadable JSON sets no signal at all.
        assertFalse(signals().containsKey("r1_bad"));
    }
}
