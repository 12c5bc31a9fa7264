package tech.bellevo.syncwave;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * Media-stream sync with NO network timestamps.
 * The coordinator decodes the file and stamps each PCM chunk with a *scheduled*
 * wall-clock playback time derived from the queue math (anchor + media position),
 * NOT with when it happens to send the bytes. Receivers convert scheduled time to
 * their own speaker time via the shared clock, so both ends target the SAME shared
 * instant and buffering on arrival can't knock them out of sync.
 *
 * Wire frame: [type:1][len:4][payload]
 *   1 = format   int rate, int channels (16-bit PCM)
 *   2 = chunk    double schedAtMs (absolute wall-clock ms of frame 0), then PCM
 *   3 = stop     flush
 */
final class StreamServer {
    static final int PORT = 8790;
    private static final double AHEAD_MS = 1500;     // decode this far ahead of real time
    private final RoomSession s;
    private volatile boolean alive = true;
    private volatile ServerSocket server;
    private Thread acceptT, decodeT;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    /**
     * Written by the decode thread and read by the accept thread, so a peer joining mid-track gets
     * the current format.
     */
    private volatile int rate = 44100, channels = 2;

    private StreamServer(RoomSession s) { this.s = s; }

    // --- one shared StreamServer
    private static StreamServer cur;
    /**
     * Synchronized so at most one server owns the port; repeated calls with the same flag do
     * nothing.
     */
    public static synchronized void ensure(RoomSession s, boolean on) {
        if (on && cur == null) { cur = new StreamServer(s); cur.start(); }
        else if (!on && cur != null) { cur.stop(); cur = null; }
    }

    private void start() {
        acceptT = new Thread(this::acceptPeers, "sw-stream-accept"); acceptT.start();
        decodeT = new Thread(this::decodeLoop, "sw-stream-decode"); decodeT.start();
    }
    private void stop() {
        alive = false;
        try { if (server != null) server.close(); } catch (IOException e) {}
        // Closing the sockets and interrupting the threads makes each peer's blocked write or queue
        // wait fail, so its thread exits and removes itself.
        for (Peer p : peers) { p.close(); p.interrupt(); } peers.clear();
        if (decodeT != null) decodeT.interrupt();
    }

    void acceptPeers() {
        try {
            server = new ServerSocket(PORT); server.setReuseAddress(true);
            if (!alive) server.close();
            while (alive) {
                Socket c = server.accept();
                try { c.setTcpNoDelay(true); c.setSendBufferSize(256 * 1024); }
                catch (IOException e) { try { c.close(); } catch (IOException ignored) {} continue; }   // one client gone already
                Peer p = new Peer(c);
                // Queued before the peer thread starts, so the format is the first frame the
                // client reads.
                synchronized (peers) { p.send(formatFrame(rate, channels)); peers.add(p); }
                p.start();
            }
        } catch (IOException e) {
            // A failed bind or accept ends this server, so a later ensure(on) starts a new one.
            synchronized (StreamServer.class) { if (cur == this) { stop(); cur = null; } }
        }
    }

    void decodeLoop() {
        String streaming = null;
        while (alive) {
            JSONObject pb = s.playback();
            String key = keyOf(pb);
            // Unchanged playback means the current stream is still running or done; poll every 100
            // ms.
            if (key.equals(streaming)) { sleep(100); continue; }
            // Every key change, including to stop, first flushes clients so stale audio is not
            // played against the new schedule.
            broadcast(frame(3, new byte[0]));              // flush clients from old stream
            streaming = key;
            // streaming is already updated, so a stop is broadcast once, not on every pass.
            if (key.equals("stop") || key.equals("none")) continue;
            Track t = Track.of(pb.optJSONObject("track"));
            if (t == null || t.url == null || t.url.isEmpty()) continue;
            String url;
            if (t.isYouTube()) continue;     // YouTube tracks are not streamed
            else url = s.api.abs(t.url);
            final double anchor = pb.optDouble("anchor");
            final double startAt = Math.max(pb.optDouble("startAt", 0), anchor);
            final double pauseAt = pb.optDouble("pauseAt", 0);
            // On failure streaming still equals key, so the same track is not retried until
            // playback changes.
            try { decode(url, anchor, startAt, pauseAt, key); }
            catch (Exception e) { sleep(500); }
        }
    }

    private void decode(String url, double anchor, double startAt, double pauseAt, String key) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(url);
            int ti = -1; MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { ti = i; fmt = f; break; }
            }
            if (ti < 0) return;
            ex.selectTrack(ti);
            // media position (s) to start from: now, or the later start point if it lies ahead
            final double startSec = Math.max(0, (Math.max(s.clock.now(), startAt) - anchor) / 1000.0);
            // The sync point can lie before startSec; output earlier than 0.2 s before it is
            // dropped below.
            ex.seekTo((long) (startSec * 1_000_000), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int r = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE), c = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            boolean formatSent = false, inEos = false;

            // Leave as soon as playback changes so the loop above can flush and restart.
            while (alive && key.equals(keyOf(s.playback()))) {
                if (!inEos) {
                    // Both dequeues wait at most 5 ms, so the key and alive checks stay
                    // responsive.
                    int ii = codec.dequeueInputBuffer(5000);
                    if (ii >= 0) {
                        ByteBuffer in = codec.getInputBuffer(ii);
                        int n = in == null ? -1 : ex.readSampleData(in, 0);
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true; }
                        else { codec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, 5000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    r = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    c = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Force the new format out before the next PCM chunk so clients reopen their
                    // track first.
                    formatSent = false;
                    continue;
                }
                if (oi >= 0) {
                    // rate and channels are kept for peers that join later.
                    if (!formatSent) { synchronized (peers) { rate = r; channels = c; broadcast(formatFrame(r, c)); } formatSent = true; }
                    ByteBuffer out = codec.getOutputBuffer(oi);
                    double pos = info.presentationTimeUs / 1e6;
                    // scheduled shared-clock time of this chunk's frame 0;
                    // anchor is the shared-clock ms at which the track's t=0 falls.
                    double sched = anchor + pos * 1000.0;
                    // Skip buffers more than 0.2 s before the start point and anything at or past
                    // pauseAt.
                    if (out != null && info.size > 0 && pos + 0.2 >= startSec && (pauseAt <= 0 || sched < pauseAt)) {
                        byte[] pcm = new byte[info.size];
                        ((Buffer) out).position(info.offset); out.get(pcm);
                        ByteBuffer pl = ByteBuffer.allocate(8 + pcm.length);
                        pl.putDouble(sched).put(pcm);
                        broadcast(frame(2, pl.array()));
                    }
                    codec.releaseOutputBuffer(oi, false);
                    // The buffer is released before leaving so the codec can be stopped cleanly.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    // pace decoding: sleep while more than AHEAD_MS ahead
                    while (alive && sched - s.clock.now() > AHEAD_MS && key.equals(keyOf(s.playback()))) sleep(40);
                }
            }
            while (alive && key.equals(keyOf(s.playback()))) sleep(100);
        } finally {
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} }
            ex.release();
        }
    }

    /**
     * Any change to item, anchor, startAt, pauseAt or rate gives a new key and restarts decoding;
     * paused defaults to true when absent.
     */
    private String keyOf(JSONObject pb) {
        if (pb == null) return "none";
        JSONObject tj = pb.optJSONObject("track"); boolean paused = pb.optBoolean("paused", true);
        if (tj == null || paused) return "stop";
        return pb.optInt("itemId") + "|" + pb.optDouble("anchor") + "|" + pb.optDouble("startAt", 0)
                + "|" + pb.optDouble("pauseAt", 0) + "|" + pb.optDouble("rate", 1);
    }

    private void broadcast(byte[] f) { for (Peer p : peers) p.send(f); }
    /**
     * Each frame is a 5-byte header plus payload; a format frame is 13 bytes.
     */
    private static byte[] formatFrame(int r, int c) { return frame(1, ByteBuffer.allocate(8).putInt(r).putInt(c).array()); }
    private static byte[] frame(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(5 + payload.length);
        b.put((byte) type).putInt(payload.length).put(payload); return b.array();
    }
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) {} }

    public final class Peer extends Thread {
        private final Socket sock;
        // bounded queue, its audio dropped when full, so one slow peer never blocks the shared
        // decode loop (broadcast -> send) and stalls audio for every device.
        private final LinkedBlockingDeque<byte[]> q = new LinkedBlockingDeque<>(2000);
        public Peer(Socket sock) { this.sock = sock; setName("sw-stream-peer"); setDaemon(true); }
        public void close() { try { sock.close(); } catch (IOException ignored) {} }
        /**
         * A peer 2000 frames behind loses its queued audio chunks, keeps queued format and flush
         * frames, and continues from the newest frame.
         */
        public void send(byte[] f) { if (!q.offerLast(f)) { dropAudio(); q.offerLast(f); } }  // drop the queued audio, never block
        private void dropAudio() {
            for (Iterator<byte[]> it = q.iterator(); it.hasNext(); ) if (it.next()[0] == 2) it.remove();
        }
        @Override public void run() {
            try (DataOutputStream out = new DataOutputStream(sock.getOutputStream())) {
                while (alive && !sock.isClosed()) {
                    byte[] f = q.takeFirst();
                    out.write(f);
                    // Flush only once the queue is drained, so a burst of chunks goes out in fewer
                    // writes.
                    if (q.isEmpty()) out.flush();
                }
            } catch (Exception ignored) {} finally { close(); peers.remove(this); }
        }
    }
}
