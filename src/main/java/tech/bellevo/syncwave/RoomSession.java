/*
 * Keeps one live session per room: a single poller thread posts this device's sync stats to the
 * room server, feeds the reply's timing data into SyncClock, and hands the reply to the main
 * thread, where room state, this device's settings, host rights and messages are applied and the
 * sync engine is stepped. User commands and other requests run on a cached worker pool, and their
 * results or error toasts come back on the main thread. kick() empties the hash sent with the next
 * poll and wakes the poller at once. close() stops every thread, receiver and beacon, and clears
 * the static current only if it still points at this session.
 */
package tech.bellevo.syncwave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room-state model, networking and sync for the room this device has open.
 */
public final class RoomSession {
    /**
     * Set by open(); close() clears it only while it still refers to the closing instance.
     */
    private static RoomSession current;

    /**
     * Returns null before any open() and after the open session has closed.
     */
    public static RoomSession current() {
        return current;
    }

    /** Open (or resume) the shared session for a room — single instance per room. */
    public static RoomSession open(Context ctx, String roomId) {
        // An open session for the same room id is reused. Any other session is closed first, so
        // only one runs. For example, open(ctx,"a") twice returns one instance, but a later
        // open(ctx,"b") closes "a".
        if (current != null && current.roomId.equals(roomId) && !current.closed) return current;
        if (current != null) current.close();
        // The application context is kept so the session does not hold on to the calling screen;
        // start() must follow the constructor because it uses the fields set there.
        current = new RoomSession(ctx.getApplicationContext(), roomId);
        current.start();
        return current;
    }

    public interface Listener {
        void onState();
        void onToast(String msg, boolean error);
        /** The session ended — left, removed, or the room vanished. */
        void onClosed(String reason);
        /** The host asked this device to identify itself. */
        default void onIdentify() {}
    }

    /**
     * ok receives the parsed reply of api.call, posted to the main thread by call().
     */
    public interface Result { void ok(Object data); }

    /** Optional extension: listeners that want to hear about the screen turning off. */
    public interface ScreenLockListener { void onScreenLocked(); }

    public final Context ctx;
    public final String roomId;
    public final SyncClock clock = new SyncClock();
    public final Api api;
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps polls from overlapping, and shutdownNow in close() interrupts the
     * loop's wait.
     */
    private final ExecutorService poller = Executors.newSingleThreadExecutor();
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * A copy-on-write list lets a listener remove itself, for example in onClosed, while a
     * notification loop is iterating.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    // Last room state from the server.
    public JSONObject state;
    /**
     * State hash from the last reply, sent with every poll. kick() empties it, so the next poll
     * carries "".
     */
    private volatile String hash = "";
    /**
     * Id of the last message seen; -1 means none yet and is sent as JSON null.
     */
    private volatile long lastMsg = -1;
    /**
     * Monitor the poll loop waits on between polls; kick() notifies it and sets woken under the
     * same lock.
     */
    private final Object waker = new Object();
    private volatile boolean closed;

    public SyncEngine engine;
    public YouTubeSync youtube;
    public volatile boolean djStudio;
    public volatile float djBlend = 1f;
    private MixMirror mirror;
    public boolean joined;
    public boolean connected;         // the last poll reached the server
    public boolean isAdmin;           // this device has host rights

    /** Device stats from the last poll reply. */
    public org.json.JSONObject devStats;

    private StreamClient stream;
    private boolean streamOffSent; // stream-off request already sent as host
    private LanBeacon lanBeacon;
    private BleBeacon.Advertiser bleBeacon;

    /**
     * The action is read before posting so the main-thread runnable does not need the intent.
     * Screen-off pauses nothing here itself: it calls youtube.onScreenOff and tells every listener
     * that also implements ScreenLockListener.
     */
    private final BroadcastReceiver screenRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            if (intent == null || closed) return;
            String action = intent.getAction();
            main.post(() -> onScreenAction(RoomSession.this, action));
        }
    };

    /** The screen went off or on (main thread). */
    static void onScreenAction(RoomSession s, String action) {
                // closed is checked again because close() may run between the broadcast and the
                // posted runnable.
                if (s.closed || s.youtube == null) return;
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    s.youtube.onScreenOff();
                    for (Listener l : s.listeners) {
                        if (l instanceof ScreenLockListener) ((ScreenLockListener) l).onScreenLocked();
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    s.youtube.onScreenOn();
                }
    }
    /**
     * Only builds the Api with the room's server, device id, name and stored admin token; threads,
     * beacons and the receiver start in start().
     */
    private RoomSession(Context ctx, String roomId) {
        this.ctx = ctx;
        this.roomId = roomId;
        this.deviceId = Prefs.deviceId(ctx);
        this.api = new Api(Prefs.roomServer(ctx, roomId), deviceId, Prefs.name(ctx));
        this.api.setAdminToken(Prefs.adminToken(ctx, roomId));
    }

    public final String deviceId;

    // This device's settings.
    public String role = "stereo";
    /**
     * applyMyDevice overwrites these from the server unless patchDevice changed them in the last
     * 1.5 s.
     */
    public double delayMs = 0, volume = 1;
    public boolean play = true, muted = false;
    private long localEditAt = 0;

    /**
     * addIfAbsent keeps a listener from being notified twice when added again.
     */
    public void addListener(Listener l) { listeners.addIfAbsent(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** Last applied shared EQ, as JSON text ("" = none). */
    private String roomEqKey = "";

    /**
     * Counts every loop pass, failed or not; it alternates stat reports and keeps the play on/off
     * toast quiet for the first 15 polls.
     */
    private int polls = 0;
    /**
     * Consecutive failed polls; pollOnce resets it to 0 once a reply arrives.
     */
    private int fails = 0;
    private String lastHostReason = "";

    /** The room is gone on the server. */
    void closeGone() {
        closeWith("This session no longer exists.");
    }

    /** Close the session and report why. A room that no longer exists is
     *  also dropped from the recent rooms. */
    private void closeWith(String reason) {
        // Matched on the text, so closeGone's reason also removes the room from recent rooms.
        if (reason != null && reason.contains("no longer exists"))
            Prefs.removeRecentRoom(ctx, roomId);
        // close() runs before onClosed, so listeners already see isClosed() as true.
        close();
        for (Listener l : listeners) l.onClosed(reason);
    }

    private void failed(String msg) {
        fails++;
        // Equality, not >=, means one toast per run of failures: the 4th and later stay silent
        // until a successful poll resets the count.
        if (fails == 3) {
            // Report the third failure in a row; the poll loop keeps retrying.
            main.post(() -> onFailed(this, msg));
        }
    }

    static void onFailed(RoomSession s, String msg) { s.connected = false; s.toast(msg, true); s.notifyState(); }

    /**
     * -1 means no version has been seen yet.
     */
    private int lastResync = -1;
    private void followResync(org.json.JSONObject ps) {
        int rv = ps == null ? 0 : ps.optInt("resyncVer", 0);
        // The first reply only records the baseline, so joining does not force a resync. For
        // example, versions 0, 0, 1 act only on the 1; a missing playback counts as version 0.
        if (lastResync < 0) { lastResync = rv; return; }
        if (rv == lastResync) return;
        lastResync = rv;
        // A receiving stream realigns itself; otherwise the engine does a soft sync.
        if (stream != null) stream.realign = true; else engine.softSync();
    }

    /** Acknowledge a pending action once per id, as soon as the clock is ready. */
    private String readyPendingId = "";
    private void armPendingReady(org.json.JSONObject ps) {
        // The remembered id is cleared when nothing is pending, so a later pending action with the
        // same id is acknowledged again.
        if (ps == null) { readyPendingId = ""; return; }
        org.json.JSONObject pend = ps.optJSONObject("pending");
        if (pend == null) { readyPendingId = ""; return; }
        String id = pend.optString("id", "");
        // Returns without recording the id while the clock is not ready, so a later poll, or
        // handle's just-locked branch, retries it.
        if (id.isEmpty() || id.equals(readyPendingId) || !clock.ready) return;
        readyPendingId = id;
        try {
            // On success kick() polls at once to pick up the result.
            call("POST", path("/action-ready"),
                    new org.json.JSONObject().put("pendingId", id),
                    d -> kick());
        } catch (Exception ignored) {}
    }

    /** Drop any receiving stream; as host, turn a published stream off once. */
    private void followStream(org.json.JSONObject ps) {
        // streamOffSent is never cleared, so a host sends the stream-off control at most once per
        // session.
        if (isAdmin && ps != null && ps.optJSONObject("stream") != null && !streamOffSent) {
            streamOffSent = true;
            try { control("stream", new org.json.JSONObject().put("on", false)); } catch (Exception ignored) {}
        }
        if (isAdmin) StreamServer.ensure(this, false);
        // Held playback resumes only when no mix mirror is still active; otherwise it stays held.
        if (stream != null) { stream.stop(); stream = null;
            // resume playback that was held for the stream, unless a mix mirror still runs
            if (engine.djPaused() && (mirror == null || !mirror.active())) engine.resumeFromDj();
        }
    }

    /** Stop a running mix mirror and resume held playback. */
    private void followMix(org.json.JSONObject ps) {
        // ps is not read; any active mirror is stopped on every state reply.
        if (mirror != null && mirror.active()) {
            mirror.stop();
            if (engine.djPaused()) engine.resumeFromDj();
        }
    }

    /**
     * The clock starts locking before the poller runs, so the first polls use the 40 ms interval.
     * The engine exists before the first reply reaches handle, which steps it without a null
     * check.
     */
    private void start() {
        clock.beginLock();
        engine = new SyncEngine(this);
        youtube = new YouTubeSync(this);
        lanBeacon = new LanBeacon(ctx);
        bleBeacon = new BleBeacon.Advertiser(ctx);
        // Start the built-in hub when this room is served from it.
        if (LocalHub.isLoopbackHub(api.base)) worker.execute(this::startHub);
        engine.start();
        poller.execute(this::loop);
        PlaybackService.start(ctx);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // From API 33 a runtime receiver must declare whether it is exported; this one is not.
            // A failed registration is ignored, and the unregister in close() is guarded the same
            // way.
            if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(screenRx, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(screenRx, f);
        } catch (Exception ignored) {}
    }

    void startHub() {
        try { LocalHub.get(ctx).start(); } catch (Exception ignored) {}
    }

    /** Asks the room to pause, on the calling thread; failures are ignored. */
    static void pauseRemote(String rid, Api api) {
        try { api.call("POST", "/rooms/" + rid + "/control", null, new JSONObject().put("op", "pause")); } catch (Exception ignored) {}
    }

    /** Tear down the session's runtime services. */
    public void close() {
        // close() runs at most once; later calls return here.
        if (closed) return;
        closed = true;
        if (mirror != null) mirror.stop();
        if (isAdmin) {
            // A separate thread is used because the worker is shut down just below; the locals let
            // the thread outlive this method.
            final Api api = this.api; final String rid = roomId;
            new Thread(() -> pauseRemote(rid, api), "sw-pause-leave").start();
        }
        // shutdownNow interrupts waker.wait, which ends loop(); the closed flag ends it after a
        // poll already in flight.
        poller.shutdownNow();
        worker.shutdown();
        try { ctx.unregisterReceiver(screenRx); } catch (Exception ignored) {}
        if (engine != null) engine.stop();
        if (youtube != null) { youtube.destroy(); youtube = null; }
        if (lanBeacon != null) { lanBeacon.stop(); lanBeacon = null; }
        if (stream != null) { stream.stop(); stream = null; }
        if (isAdmin) StreamServer.ensure(this, false);
        if (bleBeacon != null) { bleBeacon.stop(); bleBeacon = null; }
        TimedSound.get().setClicks(this, false);
        // The check stops a stale session that closes late from clearing a newer current.
        if (current == this) current = null;
        PlaybackService.stop(ctx);
    }

    public boolean isClosed() { return closed; }

    /* ───────── poll / apply loop ───────── */

    void loop() {
        while (!closed) {
            // Poll every 40 ms during a latency burst or while the clock locks,
            // every 120 ms while it refines, otherwise once a second.
            long wait = latencyBurstLeft > 0 ? 40 :
                    clock.locking() ? 40 : clock.refining() ? 120 : 1000;
            // A burst counts down by one per pass, whether the poll succeeds or not.
            if (latencyBurstLeft > 0) latencyBurstLeft--;
            try {
                pollOnce();
            } catch (Api.ApiException ae) {
                // A 404 means the room is gone, so the loop ends and closeGone runs on the main
                // thread.
                if (ae.status == 404) { main.post(this::closeGone); return; }
                failed(ae.getMessage()); wait = 2000;
            } catch (Exception e) {
                failed("Connection lost, retrying…"); wait = 2000;
            }
            polls++;
            synchronized (waker) {
                // woken catches a kick() that came during the poll, so that wake-up is not lost.
                // It is reset after waiting either way.
                if (!woken) {
                    // The interrupt from close()'s shutdownNow ends the loop.
                    try { waker.wait(wait); } catch (InterruptedException e) { return; }
                }
                woken = false;
            }
        }
    }

    private boolean woken = false;
    private long wantAt = 0;

    /** Wake the poller for an immediate request (e.g. after a local edit). */
    public void kick() {
        hash = "";
        synchronized (waker) { woken = true; waker.notifyAll(); }
    }

    private int latencyBurstLeft = 0;

    /**
     * org.json rejects NaN numbers, so unknown clock figures are sent as JSON null.
     */
    private static Object num(double d) { return Double.isNaN(d) ? JSONObject.NULL : d; }

    private void pollOnce() throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("device", deviceId);
        body.put("name", Prefs.name(ctx));
        body.put("hash", hash);
        body.put("lastMsg", lastMsg < 0 ? JSONObject.NULL : lastMsg);
        // Stats are sent on every poll until the clock is locked and refined, and always for
        // non-hosts. A locked host sends them only on even polls, for example 0, 2 and 4.
        if (!clock.ready || clock.refining() || !isAdmin || (polls % 2 == 0)) {
            // Four latency samples are taken before the clock is ready and two after.
            double audioLat = OutputLatency.sampleMs(ctx, !clock.ready ? 4 : 2);
            JSONObject st = new JSONObject();
            st.put("rtt", num(clock.rtt));
            st.put("jitter", num(clock.jitter));
            st.put("offset", num(clock.offset()));
            st.put("samples", clock.sampleCount());
            st.put("ready", clock.ready);
            st.put("lockAge", num(clock.lockAgeMs()));
            Double err = engine == null ? null : engine.errMs();
            // A missing engine error falls back to the YouTube player's error.
            if (err == null && youtube != null) err = youtube.errMs;
            st.put("err", err == null ? JSONObject.NULL : err);
            st.put("lat", engine == null ? audioLat : engine.latMs());
            st.put("audioLat", audioLat);
            // Example: a ready clock with err -60 gives false; with err 30 or no error it gives
            // true.
            st.put("syncOk", clock.ready && (err == null || Math.abs(err) < 55));
            st.put("mode", "android");
            body.put("stats", st);
        }
        // Stamp the send time last, right before the request goes out.
        boolean wasReady = clock.ready;
        // c0 is stamped last and t3 right on arrival, so body building is not counted in the round
        // trip passed to onPong with the server's s1 and s2.
        body.put("c0", SyncClock.local());
        JSONObject m = (JSONObject) api.call("POST", path("/poll"), null, body);
        final double t3 = SyncClock.local(); // on response arrival

        JSONObject pong = m.optJSONObject("pong");
        if (pong != null) {
            clock.onPong(pong.optDouble("c0"), pong.optDouble("s1"), pong.optDouble("s2"), t3);
        } else if (m.has("ut") && !m.isNull("ut")) {
            clock.onUniversalHint(m.optDouble("ut"), t3);
        }
        // A reply without a hash keeps the previous one.
        if (m.has("hash")) hash = m.optString("hash", hash);
        if (m.has("lastMsg") && !m.isNull("lastMsg")) lastMsg = m.optLong("lastMsg");
        fails = 0;
        final boolean justLocked = !wasReady && clock.ready; // cold-sync completed
        // Processing moves to the main thread; UI-facing fields are then written there.
        main.post(() -> handle(m, justLocked));
    }

    void handle(JSONObject m, boolean justLocked) {
        // A reply may still be queued after the session closed — ignore it.
        if (closed) return;
        boolean wasConnected = connected;
        connected = true;
        // Host rights are recomputed from every reply and are always false on TV. So isAdmin set
        // by a "host" message holds only until the next reply says otherwise.
        isAdmin = m.optBoolean("auth", false) && !App.isTv();

        if (m.has("devstats")) devStats = m.optJSONObject("devstats");

        JSONObject st = m.optJSONObject("state");
        if (st != null) {
            state = st;
            // Device settings are applied before engine.step, so the step uses the new delay and
            // role.
            applyMyDevice();
            org.json.JSONObject ps = st.optJSONObject("playback");
            TimedSound.get().setClicks(this, ps != null && ps.optBoolean("test"));
            applyRoomEq(ps);
            armPendingReady(ps);
            // followMix runs before followStream, so followStream's resume check sees a mirror
            // that has just been stopped.
            followMix(ps);
            followStream(ps);
            followResync(ps);
            engine.step();
            if (youtube != null) youtube.apply(track());
            kickDownloads();
            refreshLanBeacon();
        } else if (justLocked && state != null) {
            // Cold sync just finished: re-apply the last known state with the locked clock.
            armPendingReady(state.optJSONObject("playback"));
            engine.step();
            if (youtube != null) youtube.apply(track());
        }
        JSONArray msgs = m.optJSONArray("msgs");
        // Messages are handled after the state, so a host change or removal acts on up-to-date
        // data.
        if (msgs != null) for (int i = 0; i < msgs.length(); i++) onMessage(msgs.optJSONObject(i));
        // Listeners are notified on new state, on reconnect after a failure, or on lock.
        if (st != null || !wasConnected || justLocked) notifyState();
    }

    /** Take this device's settings from the server, unless it was edited here in the last 1.5 s. */
    private void applyMyDevice() {
        // Stops a reply sent before a local edit from undoing it. For example, a patch at time t
        // and a reply at t+800 ms leave the local values in place.
        if (SystemClock.elapsedRealtime() - localEditAt < 1500) return;
        org.json.JSONObject me = me();
        if (me == null) return;
        boolean prevPlay = play;
        double prevDelay = delayMs;
        role = me.optString("role", "stereo");
        delayMs = me.optDouble("delayMs", 0);
        volume = me.optDouble("volume", 1);
        play = me.optBoolean("play", true);
        PlayerHolder.get(ctx).setRole(role);
        // Delay changes of 0.5 ms or less do not disturb the engine.
        if (engine != null && Math.abs(delayMs - prevDelay) > 0.5) engine.onDelayChanged();
        if (prevPlay != play && polls > 15) {
            toast(play ? "Playback is back on for this device" : "Playback was turned off on this device", false);
        }
    }

    private void onMessage(org.json.JSONObject msg) {
        if (msg == null) return;
        String t = msg.optString("t");
        if ("identify".equals(t)) {
            Sounds.identify(this);
            toast("The host is identifying this device", false);
            for (Listener l : listeners) l.onIdentify();
        } else if ("cal".equals(t)) {
            Sounds.calibration(this, msg);
        } else if ("latency".equals(t)) {
            // Defaults to 12, is capped at 24, and never shortens a burst already running. For
            // example, with 5 left and 30 requested, 24 remain.
            int bursts = msg.optInt("bursts", 12);
            latencyBurstLeft = Math.max(latencyBurstLeft, Math.min(24, bursts));
            toast("Measuring latency\u2026", false);
            // kick() starts the fast polls at once instead of after the current wait.
            kick();
        } else if ("host".equals(t)) {
            String token = msg.optString("adminToken", "");
            // A host message without a token changes nothing.
            if (!token.isEmpty()) {
                Prefs.setAdminToken(ctx, roomId, token);
                api.setAdminToken(token);
                isAdmin = true;
                String reason = msg.optString("reason", "");
                lastHostReason = reason;
                toast("restored".equals(reason) ? "Welcome back \u2014 you're the host again"
                        : "failover".equals(reason) ? "The previous host left \u2014 you're in control now"
                        : "You're now the host of this room", false);
                notifyState();
                kick();
            }
        } else if ("host-failover".equals(t)) {
            if (!isAdmin) toast("Host went offline \u2014 another listener is in control for now", false);
        } else if ("kicked".equals(t)) {
            toast("The host removed you from this session", true);
            // Unlike closeWith, removal keeps the room in recent rooms.
            close();
            for (Listener l : listeners) l.onClosed("Removed from session");
        }
    }

    /**
     * As host, ask the server to process pending audio downloads, at most
     * once every 4 s.
     */
    private long workAt = 0;
    private void kickDownloads() {
        if (!isAdmin) return;
        // At most one work request every 4 s, counted from the last request actually sent.
        if (SystemClock.elapsedRealtime() - workAt < 4000) return;
        boolean pending = false;
        org.json.JSONArray q = queue();
        for (int i = 0; i < q.length(); i++) {
            // Only audio tracks still pending or downloading count; anything else needs no server
            // work.
            Track t = Track.of(q.optJSONObject(i).optJSONObject("track"));
            if (t != null && "audio".equals(t.kind) && ("pending".equals(t.status) || "downloading".equals(t.status))) { pending = true; break; }
        }
        if (!pending) return;
        workAt = SystemClock.elapsedRealtime();
        worker.execute(this::postWork);
    }

    void postWork() {
            try { api.call("POST", "/rooms/" + roomId + "/work", null, new JSONObject()); } catch (Exception ignored) {}
    }

    /** Mute this phone once the sleep timer has run out. */
    public void checkSleep() {
        if (!sleepOn()) return;
        // Timed mode compares wall-clock time. Track mode holds while the armed item is current
        // and not paused: with sleepItem 7, a playing item 7 holds, while item 8 or a paused 7
        // mutes.
        org.json.JSONObject ps = playback();
        if (sleepUntil > 0) {
            if (System.currentTimeMillis() < sleepUntil) return;
        } else { // until-track: hold while that item still plays
            if (ps != null && ps.optInt("itemId", -1) == sleepItem && !ps.optBoolean("paused", true)) return;
        }
        // Both modes are disarmed, so the mute and its toast happen once.
        sleepUntil = 0; sleepItem = -1; muted = true;
        toast("Sleep timer: this phone is muted. Tap the speaker button to turn it back on.", false);
        notifyState();
    }

    /* ───────── commands ───────── */

    public void control(String op) { control(op, null); }

    /**
     * A null body becomes a new object; the op field is written into the caller's object. On
     * success the poller is kicked.
     */
    public void control(String op, org.json.JSONObject body) {
        try {
            if (body == null) body = new org.json.JSONObject();
            body.put("op", op);
            call("POST", path("/control"), body, d -> kick());
        } catch (Exception ignored) {}
    }

    /**
     * The callback runs even when no token came back. An exception there is shown as a toast too.
     */
    public void claimHost(Result cb) {
        call("POST", path("/claim-host"), new JSONObject(), d -> onClaimReply(this, cb, d));
    }

    static void onClaimReply(RoomSession s, Result cb, Object d) {
            try {
                String token = ((JSONObject) d).optString("adminToken", "");
                if (!token.isEmpty()) {
                    Prefs.setAdminToken(s.ctx, s.roomId, token);
                    s.api.setAdminToken(token);
                    s.isAdmin = true;
                    s.toast("You're now the host", false);
                    s.notifyState();
                    s.kick();
                }
                if (cb != null) cb.ok(d);
            } catch (Exception e) {
                s.toast(e.getMessage() == null ? "Could not take over as host" : e.getMessage(), true);
            }
    }

    public void syncAll() {
        // A host asks the server to resync everyone. A listener only realigns its own stream or
        // engine.
        if (isAdmin) { control("resync", null); return; }
        if (stream != null) stream.realign = true; else engine.softSync();
    }

    public void userPlay() {
        engine.resumeLocal();
        // wantPaused makes host buttons show "playing" for up to 4 s while the control request is
        // in flight.
        if (isAdmin) { wantPaused = Boolean.FALSE; wantAt = SystemClock.elapsedRealtime(); }
        if (isAdmin) control("play");
        else { muted = false; engine.step(); }
        notifyState();
    }

    public void userPause() {
        if (isAdmin) { wantPaused = Boolean.TRUE; wantAt = SystemClock.elapsedRealtime(); }
        if (isAdmin) control("pause");
        else { muted = true; engine.step(); }
        notifyState();
    }

    public void userToggle() {
        // Hosts toggle by the shown room state; listeners toggle their own mute.
        boolean paused = showPaused();
        if (isAdmin) {
            if (paused) userPlay(); else userPause();
            return;
        }
        if (muted) userPlay(); else userPause();
    }

    /**
     * Track navigation is host-only; calls from listeners are ignored.
     */
    public void userNext() { if (isAdmin) control("next"); }
    public void userPrev() { if (isAdmin) control("prev"); }

    public void userSeek(double pos) {
        if (!isAdmin) return;
        try { control("seek", new JSONObject().put("pos", pos)); } catch (Exception ignored) {}
    }

    public void userSeekBy(double delta) {
        if (!isAdmin) return;
        try { control("seekBy", new JSONObject().put("delta", delta)); } catch (Exception ignored) {}
    }

    public void sendMeta(int trackId, double duration) {
        try {
            JSONObject body = new JSONObject().put("t", "meta").put("trackId", trackId).put("duration", duration);
            call("POST", path("/send"), body, null);
        } catch (Exception ignored) {}
    }

    public void sendYtError(int trackId, int code) {
        try {
            JSONObject body = new JSONObject().put("t", "yterr").put("trackId", trackId).put("code", code);
            call("POST", path("/send"), body, null);
        } catch (Exception ignored) {}
    }

    /* ───────── derived state ───────── */

    private JSONArray arr(String k) { JSONArray a = state == null ? null : state.optJSONArray(k); return a == null ? new JSONArray() : a; }
    public JSONArray devices() { return arr("devices"); }
    public JSONArray queue() { return arr("queue"); }
    public JSONArray suggestions() { return arr("suggestions"); }
    public boolean eqShared() { org.json.JSONObject ps = playback(); return ps != null && ps.optBoolean("eqShared") && ps.optJSONObject("eq") != null; }

    /**
     * Returns null when this device is not in the device list yet.
     */
    public org.json.JSONObject me() {
        JSONArray a = devices();
        for (int i = 0; i < a.length(); i++) {
            org.json.JSONObject d = a.optJSONObject(i);
            if (d != null && deviceId.equals(d.optString("id"))) return d;
        }
        return null;
    }

    public String layout() {
        org.json.JSONObject r = state == null ? null : state.optJSONObject("room");
        return r == null ? "2.0" : r.optString("layout", "2.0");
    }

    /** Crossfade length in ms, 0..12 s (default 4 s). */
    public long crossfadeMs() {
        org.json.JSONObject ps = playback();
        double sec = ps != null && ps.has("xfade") ? ps.optDouble("xfade", 4) : 4;
        return Math.round(Math.max(0, Math.min(12, sec)) * 1000);
    }

    public void patchDevice(String id, org.json.JSONObject body) {
        // Edits to this device apply locally first and stamp localEditAt, so the next replies do
        // not undo them. The PATCH is sent for any device.
        if (id.equals(deviceId)) {
            localEditAt = SystemClock.elapsedRealtime();
            final double prevDelay = delayMs;
            role = body.optString("role", role);
            delayMs = body.optDouble("delayMs", delayMs);
            volume = body.optDouble("volume", volume);
            play = body.optBoolean("play", play);
            PlayerHolder.get(ctx).setRole(role);
            // Let the engine react to a changed manual delay.
            if (engine != null && body.has("delayMs") && Math.abs(delayMs - prevDelay) > 0.5) engine.onDelayChanged();
            engine.step();
        }
        call("PATCH", path("/devices/" + Api.enc(id)), body, d -> kick());
    }

    /** As host, pause the room before leaving; otherwise just leave. */
    public void pauseAndLeave(Runnable done) {
        // A non-host closes on the caller's thread at once.
        if (!isAdmin) { close(); if (done != null) done.run(); return; } // no host → just leave
        // The pause request finishes before close(), which shuts down the worker running this
        // task.
        worker.execute(() -> pauseThenClose(done));
    }

    void pauseThenClose(Runnable done) {
            pauseRemote(roomId, api);
            main.post(new SessionCallbackRunnable(this, done, 0));
    }

    /** Mirror the shared EQ into the player while it is shared. Cheap no-op when unchanged. */
    private void applyRoomEq(org.json.JSONObject ps) {
        org.json.JSONObject eq = (ps != null && ps.optBoolean("eqShared")) ? ps.optJSONObject("eq") : null;
        // The JSON text serves as a change key; "" stands for no shared EQ, so unsharing clears
        // the room EQ once.
        String key = eq == null ? "" : eq.toString();
        if (key.equals(roomEqKey)) return;
        roomEqKey = key;
        PlayerHolder.get(ctx).setRoomEq(eq == null ? null : EqSettings.fromJson(eq));
    }

    public void refreshLanBeacon() {
        if (lanBeacon == null || state == null) return;
        org.json.JSONObject r = state.optJSONObject("room");
        boolean vis = r != null && r.optBoolean("lanVisible");
        String base = publicBase();
        lanBeacon.update(isAdmin, vis, roomId, roomName(), base);
        // Advertise over BLE only as a visible host on a local room or in "both" mode.
        boolean bleHub = isAdmin && vis && (isLocal() || "both".equals(Prefs.mode(ctx)));
        if (bleBeacon != null) bleBeacon.update(bleHub, roomId, roomName(), base);
    }

    /** URL others on this LAN can reach. */
    public String publicBase() {
        // A loopback hub address is useless to other devices, so the hub's own base URL is given
        // instead.
        return LocalHub.isLoopbackHub(api.base) ? LocalHub.get(ctx).baseUrl() : api.base;
    }

    public Track track() { org.json.JSONObject ps = playback(); return ps == null ? null : Track.of(ps.optJSONObject("track")); }
    public String roomName() { org.json.JSONObject r = state == null ? null : state.optJSONObject("room"); return r == null ? roomId : r.optString("name", roomId); }
    public boolean isLocal() { if (LocalHub.isHubUrl(api.base)) return true; org.json.JSONObject r = state == null ? null : state.optJSONObject("room"); return r != null && r.optBoolean("offline"); }

    public String sleepLeft() {
        if (sleepItem >= 0) return "end";
        if (sleepUntil <= 0) return "";
        // Rounds up to whole minutes, at least 1. For example, 61 s left gives (61000+59999)/60000
        // = 2, so "2m"; an overdue timer shows "1m".
        return Math.max(1, (sleepUntil - System.currentTimeMillis() + 59999) / 60000) + "m";
    }

    public boolean sleepOn() {
        return sleepUntil > 0 || sleepItem >= 0;
    }

    /**
     * A missing playback counts as paused, as does a scheduled pauseAt already reached on the
     * synced clock.
     */
    public boolean isPaused() {
        org.json.JSONObject ps = playback();
        if (ps == null) return true;
        if (ps.optBoolean("paused", true)) return true;
        double pa = ps.optDouble("pauseAt", 0);
        return pa > 0 && clock.now() >= pa; // scheduled pause already reached
    }

    /**
     * Host buttons show the requested play/pause state for up to 4 s, until
     * the server state agrees.
     */
    private Boolean wantPaused = null;

    public boolean showPaused() {
        boolean server = isPaused();
        if (wantPaused != null) {
            // The requested state wins until the server matches it or 4 s pass. For example,
            // pressing pause while the server still says playing shows paused for up to 4 s.
            if (wantPaused == server || SystemClock.elapsedRealtime() - wantAt > 4000) {
                wantPaused = null; // server caught up (or we timed out)
            } else {
                return wantPaused;
            }
        }
        return server;
    }

    public double position() {
        org.json.JSONObject ps = playback(); if (ps == null || ps.isNull("track")) return 0;
        if (isPaused()) return ps.optDouble("pausedPos", 0);
        double pa = ps.optDouble("pauseAt", 0);
        if (pa > 0 && clock.now() >= pa) return ps.optDouble("pausedPos", 0);
        // t is never before startAt or anchor, so a scheduled start reads as (startAt-anchor)
        // seconds. For example, anchor 10000, now 13000 and rate 1 give 3.0 s.
        double t = Math.max(clock.now(), Math.max(ps.optDouble("startAt", 0), ps.optDouble("anchor")));
        return (t - ps.optDouble("anchor")) / 1000.0 * rate();
    }

    public boolean streaming() { return stream != null; }
    public double streamErrMs() { return stream == null ? Double.NaN : stream.errMs(); }

    /** Player gain 0..1.5; 0 while muted or playback is off for this device. */
    public float outVolume() { return muted || !play ? 0f : (float) Math.min(1.5, Math.max(0, volume)); }

    public double rate() {
        org.json.JSONObject ps = playback();
        double r = ps == null ? 1 : ps.optDouble("rate", 1);
        // A missing, NaN, zero or negative rate reads as 1.
        return Double.isNaN(r) || r <= 0 ? 1 : r;
    }

    /** Sleep timer: wall-clock ms to mute at (0 = off), or the queue item to mute after (-1 = none). */
    public long sleepUntil = 0;
    public int sleepItem = -1;

    /**
     * A number counts as minutes from now: "30" mutes at now + 1,800,000 ms. A value that is not a
     * number makes Long.parseLong throw.
     */
    public void setSleep(String value) { // "off" | "track" | minutes
        if ("off".equals(value)) { sleepUntil = 0; sleepItem = -1; }
        else if ("track".equals(value)) { sleepItem = (playback() != null ? playback().optInt("itemId", -1) : -1); sleepUntil = 0; }
        else { sleepUntil = System.currentTimeMillis() + Long.parseLong(value) * 60000L; sleepItem = -1; }
        // Arming the timer unmutes; it does not mute right away.
        if (sleepOn()) muted = false;
        notifyState();
    }

    public void toast(String m, boolean error) { for (Listener l : listeners) l.onToast(m, error); }
    public void notifyState() { for (Listener l : listeners) l.onState(); }

    /**
     * Example: room "abc" and suffix "/poll" give "/rooms/abc/poll".
     */
    public String path(String suffix) { return "/rooms/" + roomId + suffix; }
    public org.json.JSONObject playback() { return state == null ? null : state.optJSONObject("playback"); }

    public void call(String method, String path, JSONObject body, Result cb) { call(method, path, body, cb, null); }

    /** Run a request on the worker; the result or an error toast is delivered on the main thread. */
    public void call(String method, String path, JSONObject body, Result cb, Runnable onError) {
        worker.execute(() -> runCall(this, method, path, body, cb, onError));
    }

    static void runCall(RoomSession s, String method, String path, JSONObject body, Result cb, Runnable onError) {
            try {
                Object data = s.api.call(method, path, null, body);
                if (cb != null) s.main.post(() -> cb.ok(data));
            } catch (Exception e) {
                s.main.post(() -> onCallFailed(s, e, onError));
            }
    }

    static void onCallFailed(RoomSession s, Exception e, Runnable onError) {
                    s.toast(e.getMessage() == null ? "Request failed" : e.getMessage(), true);
                    if (onError != null) onError.run();
    }

    /**
     * Sends a body given as JSON text; failures only toast, with no error callback.
     */
    public void call(String method, String path, String body, Result cb) {
        worker.execute(() -> sendRequest(this, method, path, body, cb));
    }

    static void sendRequest(RoomSession s, String method, String path, String body, Result cb) {
            try {
                Object data = s.api.call(method, path, null, body == null ? null : new JSONObject(body));
                if (cb != null) s.main.post(() -> cb.ok(data));
            } catch (Exception e) {
                s.main.post(() -> onCallError(s, e));
            }
    }

    static void onCallError(RoomSession s, Exception e) {
        s.toast(e.getMessage() == null ? "Request failed" : e.getMessage(), true);
    }

    /**
     * Runs on the same worker pool as requests, so it stops being served once close() shuts the
     * pool down.
     */
    public void runInBackground(Runnable r) { worker.execute(r); }
}
