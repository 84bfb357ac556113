/*
 * Drives ProxyActivity under Robolectric. A resumed caller opens a proxy, the test takes the
 * intent the caller would have started, and it then builds the proxy activity from that intent so
 * the listener can be checked. The tests expect the opened callback once the proxy exists, and
 * exactly one closed callback per request. That callback carries a Result when an activity started
 * from the proxy returned one, and null when the proxy resumed or was destroyed without one. The
 * tests also expect at most four pending requests at once, and no second report from an intent
 * whose request was already taken.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    /** Records the callbacks: the opened proxy and each closed result ("null" for none). */
    static final class Recorder implements ProxyActivity.IListener {
        Activity opened;
        /**
         * Null results are stored as the string "null" because List.of rejects null elements, and
         * the tests compare this list with List.of("null").
         */
        final List<Object> closed = new ArrayList<>();

        @Override public void onProxyActivityOpened(Activity proxyActivity) { opened = proxyActivity; }
        @Override public void onProxyActivityClosed(ProxyActivity.Result result) {
            closed.add(result == null ? "null" : result);
        }
    }

    /**
     * Built and resumed with setup() for each test instance, so every test starts with a caller
     * whose queue of started activities is empty.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** Opens a proxy from the caller and returns the intent Android would start it with. */
    private Intent open(Recorder recorder) throws Exception {
        ProxyActivity.open(caller, recorder);
        // Pops the intent the caller started; each open adds one, so a refused open leaves nothing
        // to pop.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void resultOfActivityStartedFromProxyComesBackOnClose() throws Exception {
        Recorder recorder = new Recorder();
        ActivityController<ProxyActivity> controller =
                Robolectric.buildActivity(ProxyActivity.class, open(recorder)).create().start().resume();
        ProxyActivity proxy = controller.get();
        assertSame(proxy, recorder.opened);

        // Request code 7 must come back unchanged in the Result; pausing and stopping before
        // receiveResult mirrors the proxy being covered by the activity it launched.
        proxy.startActivityForResult(new Intent(proxy, Activity.class), 7);
        Intent launched = shadowOf(proxy).getNextStartedActivity();
        controller.pause().stop();
        shadowOf(proxy).receiveResult(launched, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        // The result is reported on the way back to the foreground and only once, so destroying
        // afterwards must not add a second close.
        controller.restart().resume();

        assertEquals(1, recorder.closed.size());
        ProxyActivity.Result result = (ProxyActivity.Result) recorder.closed.get(0);
        assertEquals(7, result.getRequestCode());
        assertEquals(Activity.RESULT_OK, result.getCode());
        assertEquals("v", result.getData().getStringExtra("k"));
        assertTrue(proxy.isFinishing());
        controller.destroy();
        assertEquals(1, recorder.closed.size());
    }

    @Test
    public void resumeAfterPauseWithoutResultClosesWithNull() throws Exception {
        Recorder recorder = new Recorder();
        ActivityController<ProxyActivity> controller =
                Robolectric.buildActivity(ProxyActivity.class, open(recorder)).create().start().resume();
        assertNotNull(recorder.opened);
        assertTrue(recorder.closed.isEmpty());
        // A pause followed by a resume with no result in between counts as the launched activity
        // having returned nothing.
        controller.pause().resume();
        assertEquals(List.of("null"), recorder.closed);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(1, recorder.closed.size());
    }

    @Test
    public void fifthPendingOpenIsRefusedUntilOneCloses() throws Exception {
        List<Intent> intents = new ArrayList<>();
        List<Recorder> recorders = new ArrayList<>();
        // Four opens fill the pending requests without any proxy activity being created, so all
        // four stay open.
        for (int i = 0; i < 4; i++) {
            Recorder r = new Recorder();
            recorders.add(r);
            intents.add(open(r));
        }
        try {
            ProxyActivity.open(caller, null);
            fail("fifth open accepted");
        } catch (Exception expected) {
            // The refused open must fail before starting anything, so no intent is queued.
            assertNull(shadowOf(caller).getNextStartedActivity());
        }
        // Closing one (here by destroy before any pause) returns its id, so an open fits again.
        Robolectric.buildActivity(ProxyActivity.class, intents.get(0)).create().destroy();
        assertEquals(List.of("null"), recorders.get(0).closed);
        intents.set(0, open(recorders.get(0)));
        // A second activity with an intent already used finds no request and reports nothing.
        ActivityController<ProxyActivity> stale =
                Robolectric.buildActivity(ProxyActivity.class, intents.get(1)).create();
        ActivityController<ProxyActivity> again =
                Robolectric.buildActivity(ProxyActivity.class, intents.get(1)).create();
        // The second activity built from the same intent finds its request already taken and
        // finishes during create.
        assertTrue(again.get().isFinishing());
        again.destroy();
        stale.destroy();
        // Only the first activity holding the request reports its close, so destroying both yields
        // a single null.
        assertEquals(List.of("null"), recorders.get(1).closed);
        for (int i : new int[] {0, 2, 3}) {
            Robolectric.buildActivity(ProxyActivity.class, intents.get(i)).create().destroy();
            // Create alone is enough for the opened callback, since these activities are destroyed
            // without ever resuming.
            assertNotNull(recorders.get(i).opened);
        }
    }
}
