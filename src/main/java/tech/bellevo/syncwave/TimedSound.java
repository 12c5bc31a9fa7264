package tech.bellevo.syncwave;

import android.media.AudioDeviceInfo;
import android.media.AudioDeviceCallback;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.PriorityQueue;

/**
 * Plays short sounds at given times on the room's server clock: calibration chirps, the identify
 * beeps, and the test clicks (one per second of the shared timeline while a room test is on).
 * One worker thread waits for the next sound and starts it early by the output latency.
 */
public final class TimedSound {
    private static final int RATE = 48000;
    private static TimedSound instance;

    /** A sound due at a local clock time. */
    private static final class Due {
        final double localMs;
        final short[] pcm;
        final RoomSession session;
        Due(double localMs, short[] pcm, RoomSession session) { this.localMs = localMs; this.pcm = pcm; this.session = session; }
    }

    private final PriorityQueue<Due> queue = new PriorityQueue<>((a, b) -> Double.compare(a.localMs, b.localMs));
    private Thread worker;
    private RoomSession clicks;
    private double clickAt = Double.NaN;
    /** Output latency in ms, or a negative value when it must be measured again. */
    private volatile double latencyMs = -1;
    private boolean watching;

    private TimedSound() { }

    public static synchronized TimedSound get() {
        if (instance == null) instance = new TimedSound();
        return instance;
    }

    /** Plays pcm (48 kHz mono) when the room's server clock reads serverMs. */
    public synchronized void schedule(RoomSession s, double serverMs, short[] pcm) {
        if (s == null || pcm == null) return;
        watchDevices(s.ctx);
        queue.add(new Due(s.clock.toLocal(serverMs), pcm, s));
        wake();
    }

    /** The identify sound: two short beeps, right away. */
    public void identify(RoomSession s) {
        if (s == null) return;
        double now = s.clock.now();
        short[] beep = tone(1320, 120);
        schedule(s, now + 80, beep);
        schedule(s, now + 330, beep);
    }

    /** Turns the room's test clicks on or off for this session. */
    public synchronized void setClicks(RoomSession s, boolean on) {
        if (on) {
            if (clicks != s) clickAt = Double.NaN;
            clicks = s;
            watchDevices(s.ctx);
            wake();
        } else if (clicks == s) {
            clicks = null;
            notifyAll();
        }
    }

    private void wake() {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(() -> fire(this), "sw-timed-sound");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    /** The worker loop: waits for the next due sound (or click) and plays it. */
    static void fire(TimedSound t) {
        while (true) {
            Due next;
            synchronized (t) {
                t.queueClick();
                next = t.queue.peek();
                if (next == null && t.clicks != null) {
                    try { t.wait(200); } catch (InterruptedException e) { return; }
                    continue;
                }
                if (next == null) {
                    t.worker = null;
                    return;
                }
                double wait = next.localMs - t.latency(next.session.ctx) - SyncClock.local();
                if (wait > 2) {
                    try { t.wait((long) Math.min(wait, 1000)); } catch (InterruptedException e) { return; }
                    continue;
                }
                t.queue.poll();
            }
            // A sound more than half a second late is dropped.
            if (next.localMs - SyncClock.local() > -500) play(next.pcm, next.session.outVolume());
        }
    }

    /** Queues the next test click: on each whole second of the timeline, heard after this device's delay. */
    private void queueClick() {
        RoomSession s = clicks;
        if (s == null || s.isClosed() || !s.clock.ready) return;
        double now = s.clock.now();
        if (!Double.isNaN(clickAt) && clickAt > now) return;
        clickAt = Math.floor((now - s.delayMs) / 1000.0 + 1) * 1000.0 + s.delayMs;
        queue.add(new Due(s.clock.toLocal(clickAt), tone(2000, 12), s));
    }

    /** Audio outputs changed (headphones, Bluetooth): the latency is measured again. */
    static void b(TimedSound t) {
        t.latencyMs = -1;
    }

    private double latency(Context ctx) {
        if (latencyMs < 0) latencyMs = OutputLatency.estimateMs(ctx);
        return latencyMs;
    }

    private synchronized void watchDevices(Context ctx) {
        if (watching) return;
        watching = true;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.registerAudioDeviceCallback(new DeviceWatch(this), null);
        } catch (Exception ignored) { }
    }

    private static short[] tone(double hz, int ms) {
        int n = RATE * ms / 1000;
        short[] out = new short[n];
        int fade = Math.min(n / 4, RATE / 500);
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) Math.max(1, fade));
            out[i] = (short) (Math.sin(2 * Math.PI * hz * i / RATE) * env * 0.6 * Short.MAX_VALUE);
        }
        return out;
    }

    private static void play(short[] pcm, float volume) {
        if (volume <= 0f) return;
        AudioTrack t = null;
        try {
            t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2)
                    .build();
            t.write(pcm, 0, pcm.length);
            t.setVolume(Math.min(1f, volume));
            t.play();
            AudioTrack done = t;
            t = null;
            new Thread(() -> {
                try { Thread.sleep(pcm.length * 1000L / RATE + 200); } catch (InterruptedException ignored) { }
                done.release();
            }, "sw-timed-sound-end").start();
        } catch (Exception ignored) {
            if (t != null) t.release();
        }
    }

    /*
     * Calls TimedSound.b on the enclosing instance whenever audio devices are added or removed,
     * ignoring which devices changed.
     */
    static final class DeviceWatch extends AudioDeviceCallback {
        final TimedSound this$0;

        DeviceWatch(final TimedSound this$0) {
            this.this$0 = this$0;
        }

        @Override
        public void onAudioDevicesAdded(final AudioDeviceInfo[] array) {
            TimedSound.b(this.this$0);
        }

        @Override
        public void onAudioDevicesRemoved(final AudioDeviceInfo[] array) {
            TimedSound.b(this.this$0);
        }
    }
}
