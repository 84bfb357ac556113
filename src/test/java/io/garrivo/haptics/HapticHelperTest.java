/*
 * Tests HapticHelper's static API against Robolectric's ShadowVibrator. Before each test, the
 * helper's static vibrator is set to null by reflection and the shadow is reset, so each test
 * starts uninitialized. Because vibrations run on other threads, await polls the shadow every 10
 * ms for up to 5 seconds.
 */
package io.garrivo.haptics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class HapticHelperTest {

    @Before
    public void forgetVibrator() throws Exception {
        Field f = HapticHelper.class.getDeclaredField("vibrator");
        f.setAccessible(true);
        f.set(null, null);
        // Clears what the shadow recorded in the previous test.
        ShadowVibrator.reset();
    }

    private static ShadowVibrator shadowVibrator() {
        return new ShadowVibrator();
    }

    /** The vibrations run on their own threads: wait for them to reach the vibrator. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        // Asserted once more so that a timeout fails the test rather than returning quietly.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initThenVibrateOneShotAndPattern() throws Exception {
        HapticHelper.init(RuntimeEnvironment.getApplication());
        assertTrue(HapticHelper.hasVibrator());

        HapticHelper.vibrateOneShot(120, 200);
        // Only the 120 ms duration is checked; the amplitude 200 is not.
        await(() -> shadowVibrator().getMilliseconds() == 120);

        long[] timings = {0, 50, 30, 80};
        HapticHelper.vibratePattern(timings, new int[] {0, 255, 0, 128});
        // Waits for a pattern of the right length, then compares every timing. A repeat of -1 is
        // Android's value for play once.
        await(() -> shadowVibrator().getPattern().length == timings.length);
        assertArrayEquals(timings, shadowVibrator().getPattern());
        assertEquals(-1, shadowVibrator().getRepeat());
    }

    @Test
    public void beforeInitNothingVibrates() throws Exception {
        assertFalse(HapticHelper.hasVibrator());
        HapticHelper.vibrateOneShot(120, 200);
        HapticHelper.vibratePattern(new long[] {0, 50}, new int[] {0, 255});
        // There is nothing to wait for when no vibration happens, so a fixed sleep gives any stray
        // thread time to act.
        Thread.sleep(200);
        assertFalse(shadowVibrator().isVibrating());
        assertEquals(0, shadowVibrator().getMilliseconds());
        assertNull(shadowVibrator().getPattern());
    }
}
