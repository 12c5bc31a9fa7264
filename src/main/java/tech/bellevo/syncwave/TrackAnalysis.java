package tech.bellevo.syncwave;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decodes tracks to find tempo, key, silence bounds and drop/riser times. Results
 *  are kept in a memory cache and saved under the app's "analysis" folder. */
final class TrackAnalysis {

    public interface Ready { void ready(String uri, Result result); }

    public static final class Result {
        double bpm, firstBeat;
        double duration;   // seconds
        float[] peaks;     // amplitude contour, each bar spanning an equal slice of duration
        double musicStart, musicEnd; // bounds of the non-silent part, in seconds
        int key = -1;      // -1 when unknown
        double[] drops, risers; // times in seconds of detected energy drops / build-ups
    }

    /**
     * Holds at most 40 results. Evicted ones are read back from their saved file.
     */
    private static final LruCache<String, Result> cache = new LruCache<>(40);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most two decodes run at once, and load and scanIntro share them.
     */
    private static final ExecutorService io = Executors.newFixedThreadPool(2);
    private static final Set<String> busy = new HashSet<>();

    private TrackAnalysis() {}

    public static Result get(String uri) { return uri == null ? null : cache.get(uri); }

    /** True while a full load is in flight for the track. */
    public static boolean isBusy(String uri) {
        if (uri == null) return false;
        synchronized (busy) { return busy.contains(uri); }
    }

    /** Copies the saved analysis of one location to another, unless the other
     *  location is already cached or saved. */
    public static void link(String oldUri, String newUri) {
        // Never overwrites a cached or existing saved result.
        if (oldUri == null || newUri == null || cache.get(newUri) != null) return;
        File src = savedFile(oldUri), dst = savedFile(newUri);
        if (src == null || dst == null || !src.exists() || dst.exists()) return;
        try (FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) { /* keeping the analysis is best-effort */ }
    }

    /** Kick off analysis if not cached. onReady fires on the main thread, a second
     *  time if an old saved result had to be completed. */
    public static void load(String uri, Ready onReady) {
        if (uri == null || cache.get(uri) != null) return;
        // A second load for a track already in flight returns here, and its onReady is never
        // called.
        synchronized (busy) { if (!busy.add(uri)) return; }
        io.execute(() -> loadInBackground(uri, onReady));
    }

    static void loadInBackground(String uri, Ready onReady) {
        Result r = readSaved(uri);
        if (r == null) { // nothing saved: analyse and persist for next time
            try { r = analyse(uri); } catch (Throwable ignored) { r = null; }
            if (r != null) save(uri, r);
        }
        // Cleared before the result is cached, and also on failure, so a later load can try
        // again.
        synchronized (busy) { busy.remove(uri); }
        if (r == null) return;
        cache.put(uri, r);
        Result loaded = r;
        main.post(() -> onReady.ready(uri, loaded)); // grid/contour first, so the app unblocks
        // Only results read from older files reach this pass. A fresh analysis always sets
        // drops to a non-null array and key to -1 or above, and version 4 files read drops and
        // risers back as arrays, never null.
        if (r.key == KEY_NOT_READ || r.drops == null) { // saved by an older version
            try {
                Result full = analyse(uri);
                r.key = full != null ? full.key : -1;
                if (full != null) {
                    r.drops = full.drops;
                    r.risers = full.risers;
                    save(uri, r);
                    // Same object as the first callback, now holding the key, drops and
                    // risers, so listeners can re-read it in place.
                    main.post(() -> onReady.ready(uri, loaded));
                }
            } catch (Throwable ignored) {
                // Leaves the cached result out of the KEY_NOT_READ state even when the
                // completion pass fails. Its drops may stay null.
                if (r.key == KEY_NOT_READ) r.key = -1;
            }
        }
    }

    // ── Analysis ──────────────────────────────────────────────────────────────

    private static final double BEAT_SECONDS = 120.0;
    static final int BINS = 4000;
    private static final int FPS = 100;
    /**
     * Distinct from -1 ("no key found") so that an unread key can be told apart.
     */
    static final int KEY_NOT_READ = -2;

    /** Analysis from the saved file when complete, else a fresh analysis that is then saved. */
    public static Result forLibrary(String path) throws IOException {
        Result cached = readSaved(path);
        // A result counts as complete only when drops was read (version 3 or later) and the file
        // stored a key.
        if (cached != null && cached.key != KEY_NOT_READ && cached.drops != null) return cached;
        Result full = analyse(path);
        if (full != null) save(path, full);
        return full;
    }

    private static Result analyse(String path) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            Context context = App.get();
            // content: URIs go through the context's resolver. Anything else is opened as a path.
            if (path != null && path.startsWith("content:") && context != null) {
                ex.setDataSource(context, Uri.parse(path), null);
            } else {
                ex.setDataSource(path);
            }
            int t = -1; MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { t = i; fmt = f; break; }
            }
            if (t < 0) return null;
            ex.selectTrack(t);
            long dur = fmt.containsKey(MediaFormat.KEY_DURATION) ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;
            // A known duration is required, since it scales the contour bins and slots.
            if (dur <= 0) return null;
            // Tracks up to 20 minutes get contour, slots and structure over their whole
            // length; longer ones are only decoded for their first 2 minutes.
            boolean whole = dur <= 1_200_000_000L;
            // Equals BEAT_SECONDS, the span the tempo buffer covers.
            long limitUs = whole ? dur : 120_000_000L;
            int rate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int ch   = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0); codec.start();

            float[] s = new float[BINS];
            // Squared amplitude per 10 ms frame over the first two minutes, for the tempo.
            double[] energy = new double[(int) (BEAT_SECONDS * FPS)];
            int[] energyN = new int[energy.length];
            // Past 90 s of wall time, the result is built from whatever was decoded so far.
            long deadline = System.currentTimeMillis() + 90_000;
            boolean sawEos = false, inEos = false;
            double bassEnv = 0, prevMono = 0, bassCutoffHz = 150;
            // For example, a 300 s track gives 3,000,000,000 / 100,000 + 2 = 3002 slots. Long
            // tracks get 0 slots, so structure returns empty arrays.
            int slots = whole ? (int) (limitUs / 100_000) + 2 : 0; // 100 ms slots
            float[] binSq = new float[slots], binDiff = new float[slots];
            int[] binN = new int[slots];
            KeyFinder kf = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!sawEos && System.currentTimeMillis() < deadline) {
                if (!inEos) {
                    int ii = codec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(ii);
                        int n = ex.readSampleData(buf, 0);
                        if (n < 0 || ex.getSampleTime() > limitUs) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            codec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, 10_000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nf = codec.getOutputFormat();
                    if (nf.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (nf.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (oi >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buf = codec.getOutputBuffer(oi);
                        buf.position(info.offset); buf.limit(info.offset + info.size);
                        // Reads the decoder output as 16-bit PCM in native byte order.
                        ShortBuffer sb = buf.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                        long ptUs = info.presentationTimeUs; int len = sb.limit();
                        int c = Math.max(1, ch);
                        // Created on the first output buffer, so it uses the rate after any format
                        // change reported before it.
                        if (kf == null) kf = new KeyFinder(rate);
                        // One frame per step: the first channel's level, and the average of
                        // the first and last channel as the mono signal for the key finder.
                        for (int i = 0, step = c; i + step - 1 < len; i += step) {
                            float v = Math.abs(sb.get(i)) / 32768f;
                            float mono = (sb.get(i) + sb.get(i + step - 1)) / 65536f;
                            kf.add(mono);
                            // For example, at 44100 Hz frame 441 lands 10,000 µs after the
                            // buffer's time.
                            long outUs = ptUs + (i / step) * 1_000_000L / rate;
                            if (whole) {
                                // For example, on a 240 s track, audio at 60 s lands in bin
                                // 4000·60/240 = 1000. 4000 times 1.2e9 µs still fits in a long.
                                int b = (int) Math.min(BINS - 1, BINS * outUs / dur);
                                if (b >= 0 && v > s[b]) s[b] = v;
                                // Per 100 ms slot: energy of a one-pole lowpass (bass) and of
                                // the sample-to-sample change of the mono signal.
                                int f = (int) (outUs / 100_000);
                                if (f >= 0 && f < binN.length) {
                                    // At 44100 Hz and 150 Hz, a ≈ 0.0211.
                                    double a = 1 - Math.exp(-2 * Math.PI * bassCutoffHz / rate);
                                    // Filter state carries across buffers and slots. It is only
                                    // advanced for samples that fall in a slot.
                                    bassEnv += a * (mono - bassEnv); // leaky lowpass
                                    double de = mono - prevMono;
                                    prevMono = mono;
                                    binSq[f] += (float) (bassEnv * bassEnv);
                                    binDiff[f] += (float) (de * de);
                                    binN[f]++;
                                }
                            }
                            int frame = (int) (FPS * outUs / 1_000_000);
                            if (frame >= 0 && frame < energy.length) {
                                energy[frame] += v * v;
                                energyN[frame]++;
                            }
                        }
                    }
                    codec.releaseOutputBuffer(oi, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawEos = true;
                }
            }
            Result r = new Result();
            r.duration = dur / 1e6;
            // These default bounds stay when the track is too long for a contour or is entirely
            // silent.
            r.musicStart = 0; r.musicEnd = r.duration;
            if (whole) {
                float max = 0;
                for (float v : s) max = Math.max(max, v);
                if (max > 0) {
                    for (int i = 0; i < BINS; i++) s[i] /= max;
                    // Peaks have a maximum of 1, which keeps save's byte quantisation lossless in
                    // range. It also makes the threshold relative to the track's peak.
                    r.peaks = s; // normalised, so silence detection can read them back
                    silenceBounds(r);
                }
            }
            // Runs for every length, using the first 120 s only.
            tempo(energy, energyN, r);
            // Null when no audio was decoded.
            r.key = kf == null ? -1 : kf.key();
            structure(r, binSq, binDiff, binN);
            return r;
        } finally {
            // Errors from stopping the codec are swallowed so that the extractor is still
            // released.
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} }
            ex.release();
        }
    }

    /** BPM and beat phase from the onset strength of 10 ms energy frames. */
    private static void tempo(double[] energy, int[] energyN, Result r) {
        int len = 0;
        for (int i = 0; i < energy.length; i++) {
            if (energyN[i] > 0) {
                energy[i] = Math.sqrt(energy[i] / energyN[i]);
                len = i + 1;
            }
        }
        if (len < 800) return; // under 8 s of audio
        double[] x = new double[len];
        double sum = 0;
        for (int i = 1; i < len; i++) {
            // Onset strength is the rise in log-compressed level. Falls are clamped to 0.
            x[i] = Math.max(0, Math.log1p(energy[i] * 1000) - Math.log1p(energy[i - 1] * 1000));
            sum += x[i];
        }
        double mean = sum / len;
        for (int i = 0; i < len; i++) x[i] -= mean;
        // lo = floor(6000/180) = 33 and hi = ceil(6000/70) = 86 frames. Lag 33 is about 181.8 BPM
        // and lag 86 about 69.8.
        int lo = (int) Math.floor(60.0 * FPS / 180), hi = (int) Math.ceil(60.0 * FPS / 70); // 70-180 BPM
        // Sized hi+2 and filled from lo-1 to hi+1, so the parabola fit below always has both
        // neighbours.
        double[] ac = new double[hi + 2];
        for (int lag = lo - 1; lag <= hi + 1; lag++) {
            double v = 0;
            for (int o = lag; o < len; o++) v += x[o] * x[o - lag];
            ac[lag] = v;
        }
        int best = -1; double bestV = -1;
        for (int lag = lo; lag <= hi; lag++) {
            double bpm = 60.0 * FPS / lag;
            // Prefer tempos in the 85-150 range over their half/double.
            double w = (bpm >= 85 && bpm <= 150) ? 1.0 : 0.85;
            if (ac[lag] * w > bestV) { bestV = ac[lag] * w; best = lag; }
        }
        // No positive correlation leaves bpm at 0, which beats, onGrid and structure treat as no
        // tempo.
        if (best < 0 || bestV <= 0) return;
        // lag refinement: fit a parabola through the autocorrelation peak and
        // its neighbours.
        double prev = ac[best - 1], peak = ac[best], next = ac[best + 1];
        double denom = prev - 2 * peak + next;
        double off = denom != 0 ? 0.5 * (prev - next) / denom : 0;
        off = Math.max(-0.5, Math.min(0.5, off));
        double lag = best + off;
        // Rounded to 0.1 BPM. For example, lag 50 gives 120.0 and lag 50.25 gives 119.4.
        r.bpm = Math.round(60.0 * FPS / lag * 10) / 10.0;
        // phase: the offset (mod one beat) with the most onset strength
        int period = (int) Math.round(lag);
        int bestTau = 0; double bestPh = -1;
        for (int tau = 0; tau < period; tau++) {
            double phSum = 0;
            // Steps by the fractional lag, truncating to a frame index.
            for (double k = tau; k < len; k += lag) phSum += x[(int) k];
            if (phSum > bestPh) { bestPh = phSum; bestTau = tau; }
        }
        // Always within the first beat period. For example, tau 23 gives 0.23 s.
        r.firstBeat = bestTau / (double) FPS;
    }

    /* Drops and build-ups from the per-slot bass energy and change energy.
     *   - a DROP is a slot after which the mean bass energy over two bars is at least
     *     the 70th percentile and 1.5x the two bars before it; up to six are taken,
     *     strongest first, each blocking 16 s around it;
     *   - a RISER is found by walking back from a drop while the change energy keeps
     *     rising; it counts if it lasts at least 4 s and the change energy just before
     *     the drop is 1.35x that at its start. */
    private static void structure(Result r, float[] binSq, float[] binDiff, int[] binN) {
        // Always non-null, even on early return, so load does not treat the result as incomplete.
        r.drops = new double[0]; r.risers = new double[0];
        int n = binSq.length;
        // Under 30 s of slots. Also always true for tracks over 20 minutes, which get no slots.
        if (n < 300) return;
        double[] lgb = new double[n], slope = new double[n];
        for (int i = 0; i < n; i++) {
            lgb[i] = binN[i] > 0 ? Math.sqrt(binSq[i] / binN[i]) : 0;
            slope[i] = binN[i] > 0 ? Math.sqrt(binDiff[i] / binN[i]) : 0;
        }
        double[] cum = running(lgb), cumDiff = running(slope);
        double[] sorted = lgb.clone(); Arrays.sort(sorted);
        // For example, with n = 3002 this is sorted[2101].
        double floor = sorted[(int) (n * 0.7)]; // 70th percentile of the bass level
        if (floor <= 1e-4) return; // near-silent bass, the drop detector would match noise
        // For example, at 128 BPM a bar is 1.875 s. With no tempo it is 2 s.
        double bar = 4 * (r.bpm > 0 ? 60.0 / r.bpm : 0.5); // a 4-beat bar in secs
        // For example, round(37.5) = 38 slots at 128 BPM. There are never fewer than 10 slots (1
        // s).
        int bup = Math.max(10, (int) Math.round(2 * bar * 10)); // two bars in 100 ms slots
        double[] score = new double[n];
        for (int t = bup + 20; t < n - bup - 2; t++) {
            // mean(cum, a, b) averages slots a to b-1. This window ends two slots short of t, and
            // the after window starts one slot past it.
            double before = mean(cum, t - bup, t - 2);
            double after = mean(cum, t + 1, t + bup);
            if (after >= floor && after >= 1.5 * before)
                score[t] = after / Math.max(before, floor * 0.05);
        }
        List<Double> dropList = new ArrayList<>();
        boolean[] usedDrop = new boolean[n];
        for (int k = 0; k < 6; k++) {
            int idx = -1;
            for (int b = 0; b < n; b++)
                if (!usedDrop[b] && score[b] > 0 && (idx < 0 || score[b] > score[idx]))
                    idx = b;
            if (idx < 0) break;
            // everything within +-16 s of the keeper
            for (int b = Math.max(0, idx - 160); b < Math.min(n, idx + 160); b++)
                usedDrop[b] = true;
            // The grid time can move a drop by up to half a bar from its detected slot.
            dropList.add(onGrid(r, idx / 10.0, bar));
        }
        Collections.sort(dropList);
        List<Double> riseList = new ArrayList<>();
        for (double t : dropList) {
            // Risers are measured from the grid-snapped drop, not from its detected slot.
            int i = (int) (t * 10); // 100 ms slots
            int y = i - 5, z = y;
            int start = Math.max(0, i - 305);
            // Walks back in 0.5 s steps while the 2 s before z is no louder in change energy than
            // 1.02 times the 2 s after z. In other words, the change energy is still rising toward
            // the drop.
            while (z - 20 > start && mean(cumDiff, z - 20, z) <= mean(cumDiff, z, Math.min(n - 1, z + 20)) * 1.02)
                z -= 5;
            double arrival = mean(cumDiff, Math.max(0, z - 5), z + 15);
            double recent = mean(cumDiff, Math.max(0, i - 20), y);
            // 40 slots is 4 s.
            if (y - z >= 40 && recent >= arrival * 1.35) {
                riseList.add(onGrid(r, z / 10.0, bar));
            }
        }
        r.drops = toTimes(dropList); r.risers = toTimes(riseList);
    }

    /** Mean of the values between two indices of a running-sum array. */
    private static double mean(double[] cum, int from, int to) {
        // Indices are clamped to the array. An empty or reversed range gives 0.
        int lo = Math.max(0, from), hi = Math.min(cum.length - 1, to);
        return hi <= lo ? 0 : (cum[hi] - cum[lo]) / (hi - lo);
    }

    /** Running sums, one longer than the input. */
    private static double[] running(double[] v) {
        double[] out = new double[v.length + 1];
        for (int i = 0; i < v.length; i++) out[i + 1] = out[i] + v[i];
        return out;
    }

    /** Snaps a time to the nearest multiple of bar from the first beat. */
    private static double onGrid(Result r, double t, double bar) {
        if (r.bpm <= 0) return Math.max(0, t);
        // For example, with firstBeat 0.3, bar 2 and t 10.9: (10.6 / 2) rounds to 5, giving 10.3
        // s. The result is clamped at 0.
        return Math.max(0, Math.round((t - r.firstBeat) / bar) * bar + r.firstBeat);
    }

    /** Trims leading and trailing contour bins below the silence threshold. */
    private static void silenceBounds(Result r) {
        float[] s = r.peaks;
        // Needs at least 8 bins and a positive duration.
        if (s == null || s.length < 8 || r.duration <= 0) return;
        float thr = 0.04f;
        try { Context c = App.get();
            // The preference is clamped to 0.01–0.25. Any failure keeps 0.04.
            if (c != null) thr = Math.max(0.01f, Math.min(0.25f,
                Prefs.getFloat(c, "dj.silenceThr", 0.04f))); } catch (Throwable ignored) {}
        int a = 0, b = s.length - 1;
        while (a < b && s[a] < thr) a++;
        while (b > a && s[b] < thr) b--;
        // Keep two bins of margin on each side.
        a = Math.max(0, a - 2);
        b = Math.min(s.length - 1, b + 2);
        // For example, with 4000 bins over 200 s (0.05 s each): a = 40 gives 2.0 s, and b = 3959
        // gives 198.0 s.
        r.musicStart = a * r.duration / s.length;
        r.musicEnd = (b + 1) * r.duration / s.length;
        // A span under 1 s counts as near-silent.
        if (r.musicEnd - r.musicStart < 1) { // near-silent track: leave it whole
            r.musicStart = 0; r.musicEnd = r.duration;
        }
    }

    // ── Persistence: skip re-decoding on later library scans ──────────────────

    private static final int ANALYSIS_VERSION = 4;

    private static File savedFile(String uri) {
        Context c = App.get(); if (c == null) return null;
        File dir = new File(c.getFilesDir(), "analysis");
        // Returns null when the folder cannot be made, in which case nothing is read or saved.
        if (!dir.exists() && !dir.mkdirs()) return null;
        return new File(dir, saveKey(uri) + ".bin");
    }

    // A file already named by a hex hash keeps that name as its key; anything else
    // is keyed by the SHA-1 of its full URI.
    private static String saveKey(String uri) {
        // The query is dropped only for the hex-name test. The SHA-1 below covers the full URI.
        String p = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        int s = p.lastIndexOf('/');
        String base = s >= 0 ? p.substring(s + 1) : p, stem = base;
        int dot = base.lastIndexOf('.');
        if (dot > 0) stem = base.substring(0, dot);
        // Locations sharing such a stem share one saved file.
        if (stem.matches("[0-9a-fA-F]{16,64}")) return stem.toLowerCase(Locale.ROOT);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest(uri.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : h) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception e) { return Integer.toHexString(uri.hashCode()); }
    }

    /** @return the detected musical key from cache or saved analysis; -1 when unknown */
    public static int savedKey(String uri) {
        Result r = cache.get(uri);
        if (r == null) r = readSaved(uri);
        // KEY_NOT_READ and -1 are both reported as -1.
        return r != null && r.key >= 0 ? r.key : -1;
    }

    private static Result readSaved(String uri) {
        File f = savedFile(uri); if (f == null || !f.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            int ver = in.readInt();
            // Future versions and unreadable headers give null, which makes the caller analyse
            // afresh.
            if (ver < 1 || ver > ANALYSIS_VERSION) return null;
            Result r = new Result();
            r.bpm = in.readDouble(); r.firstBeat = in.readDouble();
            r.duration = in.readDouble(); r.musicStart = in.readDouble(); r.musicEnd = in.readDouble();
            int bins = in.readInt();
            if (bins > 0) {
                byte[] q = new byte[bins]; in.readFully(q);
                r.peaks = new float[bins];
                for (int i = 0; i < bins; i++) r.peaks[i] = (q[i] & 0xFF) / 255f;
            }
            // Field order must match save exactly.
            r.key = ver >= 2 ? in.readInt() : KEY_NOT_READ; // version 1 stored no key
            if (ver >= 3) {
                r.drops = readTimes(in);
                r.risers = readTimes(in);
                // Version 3 stored one extra double after risers. It is skipped here.
                if (ver == 3) in.readDouble(); // unused field of version 3
            }
            return r;
        } catch (Exception e) { return null; }
    }

    private static void save(String uri, Result r) {
        File f = savedFile(uri); if (f == null) return;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeInt(ANALYSIS_VERSION);
            out.writeDouble(r.bpm);
            out.writeDouble(r.firstBeat);
            out.writeDouble(r.duration); out.writeDouble(r.musicStart); out.writeDouble(r.musicEnd);
            int bins = r.peaks == null ? 0 : r.peaks.length;
            out.writeInt(bins);
            for (int i = 0; i < bins; i++)
                out.writeByte(Math.round(Math.max(0, Math.min(1, r.peaks[i])) * 255));
            out.writeInt(r.key);
            writeTimes(out, r.drops); writeTimes(out, r.risers);
        } catch (Exception ignored) {}
    }

    private static void writeTimes(DataOutputStream o, double[] t) throws IOException {
        // A null array is written as zero length and reads back as an empty array, not null.
        o.writeInt(t == null ? 0 : t.length);
        if (t != null) for (double v : t) o.writeDouble(v);
    }

    private static double[] readTimes(DataInputStream in) throws IOException {
        // A negative count throws and makes readSaved return null.
        int n = in.readInt();
        double[] t = new double[n];
        for (int i = 0; i < n; i++) t[i] = in.readDouble();
        return t;
    }

    private static double[] toTimes(List<Double> l) {
        double[] t = new double[l.size()];
        for (int i = 0; i < t.length; i++) t[i] = l.get(i);
        return t;
    }

    /**
     * Beat times on the track's grid.
     *
     * @param fromS window start, in seconds
     * @param toS   window end, in seconds
     * @return beat positions in [fromS, toS], at most BINS of them
     */
    public static double[] beats(Result r, double fromS, double toS) {
        if (r == null || r.bpm <= 0) return new double[0];
        double per = 60.0 / r.bpm;
        // k0 can be negative, so beats before firstBeat are extrapolated back. For example, at 120
        // BPM with firstBeat 0.2 over [1.0, 3.0], this gives 1.2, 1.7, 2.2, 2.7.
        long k0 = (long) Math.ceil((fromS - r.firstBeat) / per);
        long k1 = (long) Math.floor((toS - r.firstBeat) / per);
        if (k1 < k0) return new double[0];
        // Windows longer than BINS beats are cut off at their end.
        int n = (int) Math.min(BINS, k1 - k0 + 1);
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = r.firstBeat + (k0 + i) * per;
        return out;
    }

    /** Finds where the music starts in the first 30 s and, for tracks over 70 s,
     *  where it ends in the last 40 s; musicEnd stays -1 when not found. */
    private static Result intro(String uri, Map<String, String> auth) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(uri, auth);
            int t = -1; MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { t = i; fmt = f; break; }
            }
            if (t < 0) return null;
            ex.selectTrack(t);
            int rate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int ch   = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            // Collect first 30s at 100fps (3000 bins)
            float[] s = new float[3000];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Past 20 s of wall time, the head pass ends with what it has.
            long deadline = System.currentTimeMillis() + 20_000;
            boolean sawEos = false, inEos = false;
            long targetUs = 30_000_000L;

            while (!sawEos && System.currentTimeMillis() < deadline) {
                if (!inEos) {
                    int ii = codec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(ii);
                        int n = ex.readSampleData(buf, 0);
                        if (n < 0 || ex.getSampleTime() > targetUs) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            codec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, 10_000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nf = codec.getOutputFormat();
                    if (nf.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (nf.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (oi >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buf = codec.getOutputBuffer(oi);
                        buf.position(info.offset); buf.limit(info.offset + info.size);
                        ShortBuffer sb = buf.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                        long ptUs = info.presentationTimeUs; int len = sb.limit();
                        int c = Math.max(1, ch);
                        for (int i = 0, step = c; i + step - 1 < len; i += step) {
                            long outUs = ptUs + (i / step) * 1_000_000L / rate;
                            int b = (int) (outUs / 10_000); // 100fps
                            // Samples past 30 s are ignored for the rest of this buffer.
                            if (b >= 3000) break;
                            float v = Math.abs(sb.get(i)) / 32768f;
                            if (b >= 0 && v > s[b]) s[b] = v;
                        }
                    }
                    codec.releaseOutputBuffer(oi, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawEos = true;
                }
            }

            // Peak level, so thresholds are relative to it
            float max = 0;
            for (float v : s) max = Math.max(max, v);

            Result r = new Result();
            r.musicEnd = -1;   // signals "unknown"
            // A near-silent head leaves musicStart at 0 and musicEnd unknown. duration and bpm
            // stay 0 in this result.
            if (max <= 0.001f) return r;

            // Silence trim using the configured peak-relative threshold (default 4%)
            float threshold = 0.04f;
            try {
                Context c = App.get();
                if (c != null) {
                    threshold = Math.max(0.01f, Math.min(0.25f,
                            Prefs.getFloat(c, "dj.silenceThr", 0.04f)));
                }
            } catch (Throwable ignored) {}

            int a = 0;
            while (a < 3000 && s[a] / max < threshold) a++;
            // No bin above the threshold means the start is taken as 0.
            if (a >= 3000) a = 0;
            a = Math.max(0, a - 2); // two bins of margin, as in silenceBounds
            r.musicStart = a * 0.01;   // 100fps

            // Track duration from MediaFormat
            long durationUs = fmt.containsKey(MediaFormat.KEY_DURATION)
                ? fmt.getLong(MediaFormat.KEY_DURATION) : 0;
            // Only bother with the tail pass for long tracks.
            if (durationUs > 70_000_000L) {
                try {
                    long seekTo = durationUs - 40_000_000L; // last 40s
                    float[] tail = new float[4000];
                    // After end-of-stream has been queued, the codec accepts no more input until
                    // it is flushed. The flush has to come before the seek and the tail pass.
                    codec.flush();
                    // Seeking to the previous sync frame can yield output from before seekTo.
                    // Those samples get negative bins and are skipped below.
                    ex.seekTo(seekTo, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    long tailDeadline = System.currentTimeMillis() + 15_000;
                    boolean tailEos = false, inTailEos = false;
                    while (!tailEos && System.currentTimeMillis() < tailDeadline) {
                        if (!inTailEos) {
                            int ii = codec.dequeueInputBuffer(10_000);
                            if (ii >= 0) {
                                ByteBuffer buf = codec.getInputBuffer(ii);
                                int n = ex.readSampleData(buf, 0);
                                if (n < 0) {
                                    codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inTailEos = true;
                                } else {
                                    codec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0);
                                    ex.advance();
                                }
                            }
                        }
                        int oi = codec.dequeueOutputBuffer(info, 10_000);
                        // Format changes are not handled in this pass, so it keeps the rate and
                        // channel count from the head pass.
                        if (oi >= 0) {
                            if (info.size > 0) {
                                ByteBuffer buf = codec.getOutputBuffer(oi);
                                buf.position(info.offset); buf.limit(info.offset + info.size);
                                ShortBuffer sb = buf.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                                long ptUs = info.presentationTimeUs; int len = sb.limit();
                                int c = Math.max(1, ch);
                                for (int i = 0, step = c; i + step - 1 < len; i += step) {
                                    long outUs = ptUs + (i / step) * 1_000_000L / rate;
                                    int b = (int) ((outUs - seekTo) / 10_000); // 100fps
                                    if (b < 0) continue;
                                    if (b >= 4000) break;
                                    float v = Math.abs(sb.get(i)) / 32768f;
                                    if (v > tail[b]) tail[b] = v;
                                }
                            }
                            codec.releaseOutputBuffer(oi, false);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) tailEos = true;
                        }
                    }
                    // Threshold relative to the tail's own peak (same threshold)
                    float tmax = 0;
                    for (float v : tail) tmax = Math.max(tmax, v);
                    if (tmax > 0.001f) {
                        int b = 3999;
                        while (b > 0 && tail[b] / tmax < threshold) b--;
                        // 3 bins is 30 ms of margin.
                        b += 3; // add 3 frames
                        // For example, on a 240 s track, seekTo is 200 s and b = 3503 gives 235.03
                        // s.
                        r.musicEnd = (seekTo + b * 10_000L) / 1e6;
                        // An end within 10 s of the start is reported as unknown.
                        if (r.musicEnd <= r.musicStart + 10) r.musicEnd = -1;
                    }
                } catch (Exception ignored) {} // tail analysis failure is non-fatal
            }
            return r;
        } finally {
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} }
            ex.release();
        }
    }

    /**
     * The result is neither cached nor saved, and busy does not guard it. onReady fires only when
     * a result was produced.
     */
    public static void scanIntro(String uri, Map<String, String> auth, Ready onReady) {
        if (uri == null) return;
        io.execute(() -> scanIntroInBackground(uri, auth, onReady));
    }

    static void scanIntroInBackground(String uri, Map<String, String> auth, Ready onReady) {
        Result r = null;
        try { r = intro(uri, auth); } catch (Throwable ignored) {}
        if (r != null) {
            Result found = r;
            main.post(() -> onReady.ready(uri, found));
        }
    }
}
