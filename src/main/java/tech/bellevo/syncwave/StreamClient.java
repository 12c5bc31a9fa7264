/*
 * Connects to a stream server over TCP, reads type-and-length-prefixed frames, and plays their
 * 16-bit PCM through an AudioTrack so each chunk's frame 0 is heard at its scheduled shared-clock
 * time plus a local delay. run dispatches format frames to openTrack, chunk frames to play and
 * stop frames to pause-and-flush, reconnecting after 800 ms whenever the connection fails, until
 * stop clears alive. play compares nextHeardAt with the target and corrects by skipping frames,
 * writing silence or repeating one frame. The written count, err and realign are reset together
 * whenever the track is opened or flushed.
 */
package tech.bellevo.syncwave;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class StreamClient {
    /**
     * Smoothed errors within plus or minus 1.5 ms are left alone, and errors beyond 25 ms are
     * corrected in one jump.
     */
    private static final double DEAD_MS = 1.5;
    private static final double BIG_MS = 25;
    private final RoomSession s;
    private final String host;
    private final int port;
    private volatile boolean alive = true;
    private AudioTrack track;
    private long written;                 // frames written since the track was opened or flushed
    private int rate = 44100;
    private int channelCount = 2;
    private Thread playThread;
    private volatile Socket socket;
    volatile boolean active;
    /**
     * Smoothed error in ms, heard minus wanted, where positive means late; it is NaN until the
     * first measurement after an open, flush or jump.
     */
    private double err = Double.NaN;
    public double errMs() { return err; }
    // re-align in one step on the next measurement; set whenever the track is opened or flushed
    volatile boolean realign = true;

    public StreamClient(RoomSession s, String host, int port) {
        this.s = s; this.host = host; this.port = port;
    }

    public void start() {
        playThread = new Thread(this::run, "sw-stream-play");
        playThread.start();
    }

    public void stop() {
        // Closing the socket makes run's blocking read throw, after which run sees alive false and
        // closes the track on its own thread.
        alive = false;
        if (playThread != null) playThread.interrupt();
        Socket so = socket;
        if (so != null) { try { so.close(); } catch (IOException ignored) {} }
    }

    /** estimated shared-clock ms at which the next frame written will be heard */
    private double nextHeardAt() {
        AudioTimestamp ts = new AudioTimestamp();
        if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return Double.NaN;
        if (track.getTimestamp(ts) && ts.framePosition > 0) {
            double nowNs = System.nanoTime();
            double nowMs = s.clock.now();
            // shared-clock time at which the timestamped frame was presented
            double lastHeardAt = nowMs + (ts.nanoTime - nowNs) / 1e6;
            // Frames written but not yet presented, turned into ms; for example 48000 written and
            // 39180 presented at 44100 Hz gives 8820 / 44100 = 200 ms.
            double ms = (written - ts.framePosition) * 1e9 / rate / 1e6;
            return lastHeardAt + ms;
        }
        return Double.NaN;
    }

    private void openTrack() {
        closeTrack();
        int channels = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int min = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
        // rate * channelCount * 2 is bytes per second, so dividing by 5 gives 200 ms; 44100 Hz
        // stereo gives 35280 bytes.
        int buf = Math.max(min, rate * channelCount * 2 / 5); // ~200ms headroom
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(rate).setChannelMask(channels)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(buf).setTransferMode(AudioTrack.MODE_STREAM).build();
        written = 0; err = Double.NaN; realign = true;
    }

    private void closeTrack() {
        AudioTrack t = track; track = null;
        if (t != null) { try { t.stop(); t.release(); } catch (Exception e) {} }
    }

    /** @param schedMs the scheduled shared-clock instant of this chunk's frame 0 */
    private void play(double schedMs, byte[] pcm, int off, int len) {
        if (track == null) openTrack();
        int csz = channelCount * 2;
        int frames = len / csz;
        if (frames <= 0) return;
        float vol = s.muted ? 0 : Math.max(0, Math.min(1, s.outVolume()));
        track.setVolume(vol);
        double want = schedMs + s.delayMs;
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            double wait = want - s.clock.now();
            // A chunk more than 50 ms late is dropped and the track stays stopped, so a later
            // chunk can start it instead.
            if (wait < -50) return;
            // Silence covering the wait minus 120 ms, capped at one second; a wait of 320 ms at
            // 44100 Hz gives 8820 frames.
            int lead = (int) Math.max(0, Math.min(rate, (wait - 120) * rate / 1000));
            if (lead > 0) writeSilence(lead);
            track.play();
            active = true;
        }
        int srcOff = 0; int silence = 0; boolean repeatFirst = false;
        // measure the speaker clock ONCE per chunk
        double heard = nextHeardAt();
        boolean haveHeard = !Double.isNaN(heard);
        if (haveHeard) {
            double e = heard - want;
            err = Double.isNaN(err) ? e : err * 0.8 + e * 0.2;  // exponential smoothing
            // realign judges the raw error, otherwise the smoothed one
            double judge = realign ? e : err;
            // n is the error in frames: 10 ms at 44100 Hz gives 441. When late, that many leading
            // frames are skipped, capped at the chunk length. When early, that much silence is
            // written, capped at half a second. Clearing err restarts smoothing from the next raw
            // measurement.
            if (Math.abs(judge) > BIG_MS || realign) {
                int n = (int) Math.round(Math.abs(judge) * rate / 1000.0);
                if (judge > 0) srcOff = Math.min(n, frames);
                else silence = Math.min(n, rate / 2);
                err = Double.NaN; realign = false;
            } else if (Math.abs(err) > DEAD_MS) {
                // small drift: drop one frame when late, play the first frame twice when early
                if (err > 0) srcOff = 1;
                else repeatFirst = true;
            }
        }
        if (silence > 0) writeSilence(silence);
        int from = off + srcOff * csz;
        int nFrames = frames - srcOff;
        if (nFrames > 0) {
            // The repeated frame adds one frame of delay and is counted in written, so
            // nextHeardAt's queue estimate stays in step.
            if (repeatFirst) { track.write(pcm, from, csz); written += 1; }
            int wrote = track.write(pcm, from, nFrames * csz);
            // Only whole frames that the track accepted are counted.
            if (wrote > 0) written += wrote / csz;
        }
    }

    void run() {
        while (alive) {
            try (Socket sock = new Socket()) {
                // Publishing the socket lets stop close it from another thread.
                socket = sock;
                sock.connect(new InetSocketAddress(host, port), 4000);
                sock.setTcpNoDelay(true);
                sock.setReceiveBufferSize(256 * 1024);
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (alive) {
                    int type = in.readUnsignedByte();
                    int len = in.readInt();
                    byte[] buf = readPayload(in, len);
                    if (type == 1) {
                        ByteBuffer bb = ByteBuffer.wrap(buf);
                        int r = bb.getInt(), c = bb.getInt();
                        // The track is rebuilt only when the format changes or no track exists, so
                        // a repeated identical format frame keeps playback running.
                        if (track == null || r != rate || c != channelCount) {
                            rate = r; channelCount = c; openTrack();
                        }
                    } else if (type == 2) {
                        double schedMs = ByteBuffer.wrap(buf).getDouble();  // absolute scheduled play time of frame 0
                        // The payload begins with an 8-byte schedule time, so the PCM starts at
                        // offset 8.
                        play(schedMs, buf, 8, len - 8);
                    } else if (type == 3) {
                        // pause / stop / end: silence and reset so playback re-aligns when audio resumes
                        active = false;
                        // Pausing leaves the play state not PLAYING, so the next chunk goes
                        // through play's start-up path again with realign set.
                        if (track != null) { try { track.pause(); track.flush(); } catch (Exception ignored) {} written = 0; err = Double.NaN; realign = true; }
                    }
                }
            } catch (Exception e) { active = false; }
            if (!alive) break;
            try { Thread.sleep(800); } catch (InterruptedException e) { break; }
        }
        closeTrack();
    }

    /** reads a payload of len bytes, growing the buffer only as the bytes actually arrive */
    private static byte[] readPayload(DataInputStream in, int len) throws IOException {
        // The buffer starts at no more than 64 KiB and doubles only after it is filled, so a large
        // claimed length costs memory only as bytes arrive; a length of 200000 grows through 65536
        // and 131072 to 200000.
        if (len < 0) throw new IOException("invalid frame length " + len);
        byte[] buf = new byte[Math.min(len, 64 * 1024)];
        int n = 0;
        while (true) {
            in.readFully(buf, n, buf.length - n);
            n = buf.length;
            if (n >= len) return buf;
            buf = Arrays.copyOf(buf, (int) Math.min(len, (long) n * 2));
        }
    }

    private void writeSilence(int frames) {
        // At most one second is written per call, and zero bytes are silence in 16-bit PCM.
        int n = Math.min(frames, rate) * channelCount * 2;
        byte[] z = new byte[n];
        int wrote = track.write(z, 0, n);
        if (wrote > 0) written += wrote / (channelCount * 2);
    }
}
