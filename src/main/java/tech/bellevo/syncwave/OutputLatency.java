package tech.bellevo.syncwave;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * Best-effort estimate of audio output latency.
 *
 * <p>The number comes from the output buffer size and sample rate the platform reports, with a
 * floor of 40&nbsp;ms, raised to at least 200&nbsp;ms when a Bluetooth output is present.</p>
 */
public final class OutputLatency {
    private OutputLatency() {}

    /** Whether any output device is a Bluetooth (classic or LE) device. */
    private static boolean bluetoothOut(AudioManager am) {
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : outs) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP       /* 8 */
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO /* 7 */
                    || t == AudioDeviceInfo.TYPE_BLE_HEADSET   /* 26 */
                    || t == AudioDeviceInfo.TYPE_BLE_SPEAKER /* 27 */) return true;
        }
        return false;
    }

    /** Estimated audio output latency in milliseconds, from a single sample. */
    public static double estimateMs(Context context) {
        return sampleMs(context, 1);
    }

    /** One estimate: four output buffers, at least 40 ms, at least 200 ms with Bluetooth output. */
    private static double once(Context context) {
        double ms = 40;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return 40;
            try {
                int rate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                int frames = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                if (rate > 0 && frames > 0) {
                    // Four output buffers, never less than 40 ms.
                    ms = Math.max(40, 4.0 * frames * 1000.0 / rate);
                }
            } catch (Exception ignored) {
            }
            if (bluetoothOut(am)) ms = Math.max(ms, 200);
        } catch (Exception e) {
        }
        return ms;
    }

    /** Median of 1 to 8 samples. */
    public static double sampleMs(Context context, int reps) {
        reps = Math.max(1, Math.min(8, reps));
        double[] s = new double[reps];
        for (int i = 0; i < reps; i++) s[i] = once(context);
        Arrays.sort(s);
        return s[reps / 2];
    }
}
