/*
 * Keeps one shared Vibrator obtained by init and plays one-shot or waveform vibrations on a new
 * background thread per call; until init runs, every vibrate call does nothing.
 */
package io.garrivo.haptics;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class HapticHelper {

    private static Vibrator vibrator;

    public static void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static boolean hasVibrator() {
        return vibrator != null && vibrator.hasVibrator();
    }

    public static void vibrateOneShot(long duration, int amplitude) {
        if (vibrator == null) return;
        new Thread(() -> {
            VibrationEffect effect = VibrationEffect.createOneShot(duration, amplitude);
            vibrator.vibrate(effect);
        }).start();
    }

    public static void vibratePattern(long[] timings, int[] amplitudes) {
        if (vibrator == null) return;
        new Thread(() -> {
            // Repeat index -1 plays the waveform once; timings and amplitudes are read as parallel
            // arrays.
            VibrationEffect effect = VibrationEffect.createWaveform(timings, amplitudes, -1);
            vibrator.vibrate(effect);
        }).start();
    }
}
