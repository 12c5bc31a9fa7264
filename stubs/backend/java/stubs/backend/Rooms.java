/*
 * Rooms are kept in a concurrent map keyed by a six-character code, and route takes the room id
 * from the second path segment and handles the rest of the request while synchronized on that
 * Room, so the Room's fields need no other locking. Requests are dispatched on the method plus the
 * remaining subpath, and most changes raise rev, while playback changes also raise syncVer through
 * bump. Each poll records the caller's lastSeen and host flag, applies a due pause and any pending
 * track change (resolveTiming, then advance), and builds a snapshot. The full state is sent only
 * when its MD5 hash differs from the hash the client sent back.
 */
package stubs.backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the room part of the app's online backend (the /rooms/... endpoints of
 * api.php). It keeps rooms in memory and answers in the same shapes as the app's own offline
 * room server (LocalHub), with the online extras: public rooms, calibration plans and a hard
 * deadline for pending actions.
 */
final class Rooms {
    static final long ONLINE_MS = 9_000, LEAD_NEW = 2000, LEAD_SEEK = 1500, AUTO_GAP = 200, PREROLL = 3500, POSTPONE = 1200;
    static final String[] ROLES = {"stereo", "mono", "left", "right", "center", "lfe", "surround-left", "surround-right", "rear-left", "rear-right"};
    static final Map<String, String[]> LAYOUTS = new LinkedHashMap<>();
    static {
        LAYOUTS.put("2.0", new String[]{"left", "right"});
        LAYOUTS.put("2.1", new String[]{"left", "right", "lfe"});
        LAYOUTS.put("3.1", new String[]{"left", "center", "right", "lfe"});
        LAYOUTS.put("5.1", new String[]{"left", "center", "right", "surround-left", "surround-right", "lfe"});
        LAYOUTS.put("7.1", new String[]{"left", "center", "right", "surround-left", "surround-right", "rear-left", "rear-right", "lfe"});
    }

    final Backend hub;
    final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private int seq = 1;

    Rooms(Backend hub) { this.hub = hub; }

    synchronized int nextId() { return seq++; }

    static double now() { return Backend.now(); }

    static void need(boolean admin) { if (!admin) throw new Backend.Fail(403, "Only the session host can do that"); }

    static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    JSONObject create(Backend.Req req) throws Exception {
        JSONObject b = req.json();
        String id;
        do { id = Backend.code(6); } while (rooms.containsKey(id));
        String nm = b.optString("name", "").trim();
        Room r = new Room(id, nm.isEmpty() ? "Listening session" : nm.substring(0, Math.min(60, nm.length())), Backend.token());
        r.pub = b.optBoolean("public", false);
        r.lanVisible = b.optBoolean("lanVisible", true);
        rooms.put(id, r);
        return new JSONObject().put("id", id).put("name", r.name).put("adminToken", r.adminToken)
                .put("public", r.pub).put("lanVisible", r.lanVisible).put("offline", false);
    }

    JSONArray list(String ids) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Room r = rooms.get(id.trim().toLowerCase(Locale.ROOT));
            if (r != null) synchronized (r) { out.put(r.listRow()); }
        }
        return out;
    }

    JSONArray publicRooms() throws Exception {
        JSONArray out = new JSONArray();
        for (Room r : rooms.values()) synchronized (r) { if (r.pub && r.hostOnline()) out.put(r.listRow()); }
        return out;
    }

    Object route(Backend.Req req, String path) throws Exception {
        String[] p = path.substring(1).split("/");
        Room room = rooms.get(p[1]);
        if (room == null) throw new Backend.Fail(404, "Session not found");
        synchronized (room) { return room.route(req, path.substring(("/rooms/" + p[1]).length()), p); }
    }

    static final class Track {
        int id;
        String kind = "audio", source = "file", title, artist, url, addedBy, image, status = "ready", error;
        double duration;
        long size;
        int channels;

        JSONObject json() throws Exception {
            Object n = JSONObject.NULL;
            String img = image;
            if ((img == null || img.isEmpty()) && "youtube".equals(kind) && url != null && !url.isEmpty())
                img = "https://i.ytimg.com/vi/" + url + "/hqdefault.jpg";
            return new JSONObject().put("id", id).put("kind", kind).put("source", source).put("title", title)
                    .put("artist", artist == null ? n : artist).put("url", url).put("origUrl", n)
                    .put("duration", duration > 0 ? duration : n).put("channels", channels > 0 ? channels : n)
                    .put("size", size > 0 ? size : n).put("status", status).put("error", error == null ? n : error)
                    .put("addedBy", addedBy == null ? n : addedBy).put("image", img == null || img.isEmpty() ? n : img);
        }
    }

    static final class QItem { int id, trackId; double pos; String addedBy; }
    static final class Sugg { int id, trackId; String byName, byDevice, note, status = "pending"; final Set<String> voters = new LinkedHashSet<>(); long created; }
    static final class Pending { String id, op, label; Integer itemId; Double pos; double applyAt, startAt, anchor, deadline; int syncVer; final Set<String> ready = new LinkedHashSet<>(); }
    static final class Device {
        final String id; String name, role = "stereo"; double delayMs, volume = 1.0; boolean play = true, host; long lastSeen; JSONObject stats;
        Device(String id, String name) { this.id = id; this.name = name; }
    }
    static final class Msg { final int id; final String device; final JSONObject body; Msg(int id, String d, JSONObject b) { this.id = id; device = d; body = b; } }
    static final class Playlist { int id; String name, roomId; long created; final List<Track> tracks = new ArrayList<>(); }

    final class Room {
        final String id;
        String name, adminToken, ownerDevice, layout = "2.0";
        boolean lanVisible = true, pub;
        final long created = (long) now();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<Integer, Track> tracks = new LinkedHashMap<>();
        final List<QItem> queue = new ArrayList<>();
        final List<Sugg> suggestions = new ArrayList<>();
        final List<long[]> plays = new ArrayList<>();      // {playId, trackId, at}
        final List<Msg> msgs = new ArrayList<>();
        final List<Playlist> playlists = new ArrayList<>();
        int msgSeq = 1;
        Integer itemId;
        double anchor, startAt, pausedPos;
        boolean paused = true, shuffle, eqShared, orbit, drops, stream, test;
        Double pauseAt;
        Pending pending;
        String repeat = "off", view = "cover", viz = "bars";
        double orbitSec = 8, orbitFlow = 1, xfade = 4, clip = 0, rate = 1.0;
        JSONObject eq, mix;
        final Map<Integer, double[]> points = new LinkedHashMap<>();
        int rev = 1, syncVer = 1, resyncVer;

        Room(String id, String name, String adminToken) { this.id = id; this.name = name; this.adminToken = adminToken; }

        List<Device> online() {
            long cutoff = (long) now() - ONLINE_MS;
            List<Device> out = new ArrayList<>();
            for (Device d : devices.values()) if (d.lastSeen >= cutoff) out.add(d);
            return out;
        }
        boolean hostOnline() { for (Device d : online()) if (d.host) return true; return false; }
        String hostName() { for (Device d : online()) if (d.host) return d.name; return ""; }
        long lastPresence() { long l = created; for (Device d : devices.values()) l = Math.max(l, d.lastSeen); return l; }

        QItem q(Integer qid) { if (qid != null) for (QItem i : queue) if (i.id == qid) return i; return null; }
        Track cur() { QItem q = q(itemId); return q == null ? null : tracks.get(q.trackId); }
        List<QItem> sorted() { List<QItem> s = new ArrayList<>(queue); s.sort((a, b) -> Double.compare(a.pos, b.pos)); return s; }
        boolean ready(QItem q) { Track t = tracks.get(q.trackId); return t != null && "ready".equals(t.status); }

        double posOf(double at) { return paused ? pausedPos : (Math.max(at, startAt) - anchor) / 1000.0 * rate; }
        double clampPos(double pos) {
            Track t = cur();
            double v = Math.max(0, pos);
            return t != null && t.duration > 0 ? Math.min(v, Math.max(0, t.duration - 0.25)) : v;
        }
        double songIn(int tid) {
            double[] mk = points.get(tid);
            if (mk == null) return 0;
            double in = Math.max(0, mk[0]);
            return drops && mk[2] > 0 && mk[2] - xfade >= in ? mk[2] - xfade : in;
        }
        double songLen(Track t, int tid) {
            double len = t.duration;
            double[] mk = points.get(tid);
            if (mk != null && mk[1] > 1 && mk[1] < len) len = mk[1];
            double in = songIn(tid);
            return clip > 0 && in + clip < len ? in + clip : len;
        }
        void bump() { syncVer++; rev++; }
        double clampRate(double v) { return Double.isNaN(v) ? 1.0 : Math.max(0.84, Math.min(1.16, Math.round(v * 1000.0) / 1000.0)); }

        void startItem(int qid, Double at) {
            QItem q = q(qid);
            if (q == null) throw new Backend.Fail(404, "Queue item not found");
            if (!ready(q)) throw new Backend.Fail(409, "That track isn't ready");
            double start = at != null ? at : now() + LEAD_NEW;
            itemId = qid; anchor = start; startAt = start; rate = 1; paused = false; pausedPos = 0; pauseAt = null; pending = null;
            plays.add(new long[]{plays.size() + 1, q.trackId, (long) now()});
            if (plays.size() > 80) plays.remove(0);
            bump();
        }

        int enqueue(int trackId, String where, String addedBy) {
            QItem cur = q(itemId);
            double pos;
            if (("next".equals(where) || "now".equals(where)) && cur != null) {
                QItem after = null;
                for (QItem q : sorted()) if (q.pos > cur.pos) { after = q; break; }
                pos = after != null ? (cur.pos + after.pos) / 2 : cur.pos + 1;
            } else {
                double max = 0;
                for (QItem q : queue) max = Math.max(max, q.pos);
                pos = max + 1;
            }
            QItem qi = new QItem();
            qi.id = nextId(); qi.trackId = trackId; qi.pos = pos; qi.addedBy = addedBy;
            queue.add(qi);
            rev++;
            if (ready(qi) && ("now".equals(where) || (paused && cur == null))) startItem(qi.id, null);
            return qi.id;
        }

        void resumeAt(double pos, Double at) {
            double start = at != null ? at : now() + LEAD_SEEK;
            startAt = start; anchor = start - pos * 1000.0 / rate; paused = false; pausedPos = pos;
            bump();
        }

        void schedule(String op, Double pos, Integer item) {
            pending = null; pauseAt = null;
            if ("seek".equals(op)) resumeAt(pos == null ? 0 : pos, null);
            else if (item != null) startItem(item, null);
        }

        QItem neighbor(Integer from, int dir) {
            List<QItem> order = sorted();
            QItem cur = q(from);
            if (cur == null) { if (dir > 0) for (QItem q : order) if (ready(q)) return q; return null; }
            int i = order.indexOf(cur);
            while ((i += dir) >= 0 && i < order.size()) if (ready(order.get(i))) return order.get(i);
            return null;
        }

        QItem nextItem(boolean auto) {
            QItem cur = q(itemId);
            if (auto && cur != null && "one".equals(repeat)) return cur;
            if (shuffle) {
                List<QItem> rest = new ArrayList<>();
                for (QItem q : queue) if ((cur == null || q.id != cur.id) && ready(q)) rest.add(q);
                if (rest.isEmpty()) return cur != null && !"off".equals(repeat) ? cur : null;
                return rest.get(Backend.RND.nextInt(rest.size()));
            }
            QItem n = neighbor(itemId, +1);
            return n == null && !"off".equals(repeat) ? neighbor(null, +1) : n;
        }

        // Schedules the next track shortly before the current one ends.
        void advance() {
            if (paused || itemId == null || pending != null) return;
            Track t = cur();
            if (t == null || t.duration <= 0) return;
            QItem q = q(itemId);
            double len = songLen(t, q.trackId), end = anchor + len * 1000.0 / rate, now = now();
            if (now < end - PREROLL - xfade * 1000) return;
            QItem next = nextItem(true);
            if (next != null) {
                Pending p = new Pending();
                p.id = Backend.hex(6); p.op = "next"; p.itemId = next.id; p.label = "Next track";
                p.startAt = Math.max(xfade > 0 ? end - xfade * 1000 : end + AUTO_GAP, now + 1500);
                p.applyAt = Math.max(now + 120, Math.min(end - 350, p.startAt - 200));
                p.deadline = p.applyAt + 3 * POSTPONE;
                p.anchor = p.startAt - songIn(next.trackId) * 1000.0 / rate;
                p.syncVer = syncVer + 1;
                pending = p;
                bump();
            } else if (now >= anchor + t.duration * 1000.0 / rate) {
                paused = true; pausedPos = 0; rev++;
            }
        }

        // Applies a due pause and a pending action once every online device is ready, or at
        // its hard deadline.
        void resolveTiming() {
            double now = now();
            if (pauseAt != null && now >= pauseAt) { paused = true; pausedPos = clampPos(pausedPos); pauseAt = null; rev++; }
            Pending p = pending;
            if (p == null) return;
            Set<String> alive = new LinkedHashSet<>();
            for (Device d : online()) alive.add(d.id);
            p.ready.retainAll(alive);
            boolean all = !alive.isEmpty() && p.ready.size() >= alive.size();
            boolean late = now >= p.deadline;
            if (!all && !late && now >= p.applyAt - 500) {
                double shift = Math.min(now + POSTPONE, p.deadline) - p.applyAt;
                if (shift > 0) { p.applyAt += shift; p.startAt += shift; p.anchor += shift; rev++; }
            }
            if (now >= p.applyAt && (all || late || alive.size() <= 1)) {
                pending = null;
                syncVer = Math.max(syncVer, p.syncVer);
                try { startItem(p.itemId, p.startAt); } catch (Backend.Fail e) { rev++; }
            }
        }

        Object pendingJson() throws Exception {
            Pending p = pending;
            if (p == null) return JSONObject.NULL;
            JSONObject ready = new JSONObject();
            for (String d : p.ready) ready.put(d, true);
            return new JSONObject().put("id", p.id).put("op", p.op).put("applyAt", p.applyAt)
                    .put("pos", p.pos == null ? JSONObject.NULL : p.pos).put("itemId", p.itemId == null ? JSONObject.NULL : p.itemId)
                    .put("startAt", p.startAt).put("anchor", p.anchor).put("label", p.label).put("ready", ready)
                    .put("readyCount", p.ready.size()).put("onlineCount", online().size()).put("syncVer", p.syncVer);
        }

        void postMsg(String device, JSONObject body) {
            msgs.add(new Msg(msgSeq++, device, body));
            while (msgs.size() > 500) msgs.remove(0);
        }

        Track newTrack(String title, String url, String addedBy) {
            Track t = new Track();
            t.id = nextId(); t.title = title == null || title.isEmpty() ? "Track" : title; t.url = url; t.addedBy = addedBy;
            tracks.put(t.id, t);
            return t;
        }

        int suggest(int trackId, String byName, String byDevice, String note) {
            Sugg s = new Sugg();
            s.id = nextId(); s.trackId = trackId; s.byName = byName; s.byDevice = byDevice; s.created = (long) now();
            s.note = note == null || note.isEmpty() ? null : note.substring(0, Math.min(200, note.length()));
            if (byDevice != null && !byDevice.isEmpty()) s.voters.add(byDevice);
            suggestions.add(s);
            rev++;
            return s.id;
        }

        JSONObject added(Backend.Req req, Track t, boolean admin, String mode, String note, boolean suggest) throws Exception {
            if (admin && !suggest && !"1".equals(req.arg("suggest")))
                return new JSONObject().put("queued", enqueue(t.id, mode == null || mode.isEmpty() ? "end" : mode, req.name())).put("trackId", t.id);
            return new JSONObject().put("suggestion", suggest(t.id, req.name(), req.device(), note)).put("trackId", t.id);
        }

        JSONObject poll(Backend.Req req, JSONObject body, boolean admin) throws Exception {
            double s1 = now();
            String dev = body.optString("device", req.device());
            if (dev.isEmpty()) throw new Backend.Fail(400, "Missing device");
            String nm = body.optString("name", req.name()).trim();
            Device self = devices.get(dev);
            if (self == null) devices.put(dev, self = new Device(dev, nm.isEmpty() ? "Device" : nm.substring(0, Math.min(40, nm.length()))));
            self.lastSeen = (long) now();
            self.host = admin;
            if (body.optJSONObject("stats") != null) self.stats = body.optJSONObject("stats");
            if (admin && ownerDevice == null) ownerDevice = dev;
            resolveTiming();
            advance();
            JSONObject state = snapshot(dev, admin);
            String hash = Backend.md5(state.toString());
            JSONObject res = new JSONObject().put("hash", hash).put("auth", admin);
            if (!hash.equals(body.optString("hash"))) res.put("state", state);
            JSONArray out = new JSONArray();
            if (body.has("lastMsg") && !body.isNull("lastMsg")) {
                long last = body.optLong("lastMsg"), newest = last;
                for (Msg m : msgs) {
                    if (m.id <= last || (m.device != null && !m.device.equals(dev))) continue;
                    out.put(m.body);
                    newest = Math.max(newest, m.id);
                }
                res.put("lastMsg", newest);
            } else res.put("lastMsg", msgSeq - 1);
            res.put("msgs", out);
            if (admin) {
                JSONObject ds = new JSONObject();
                for (Device d : online()) if (d.stats != null) ds.put(d.id, d.stats);
                res.put("devstats", ds);
            }
            double s2 = now();
            res.put("ut", s2).put("s2", s2);
            if (body.has("c0") && !body.isNull("c0")) res.put("pong", new JSONObject().put("c0", body.optDouble("c0")).put("s1", s1).put("s2", s2));
            return res;
        }

        // A calibration plan (ms on the server clock), sent to every device in its order.
        JSONObject calibrate(String by, List<String> order, boolean one) throws Exception {
            if (order.isEmpty()) throw new Backend.Fail(409, "Calibration needs a device online in the room");
            JSONObject plan = new JSONObject().put("order", new JSONArray(order)).put("reps", 3).put("slot", 1200)
                    .put("start", (long) now() + 3000).put("pre", 300).put("post", 900).put("by", by).put("one", one);
            for (String d : order) postMsg(d, new JSONObject(plan.toString()).put("t", "cal"));
            return plan;
        }

        Object route(Backend.Req req, String rest, String[] p) throws Exception {
            String m = req.method, device = req.device();
            boolean admin = adminToken.equals(req.header("x-admin-token"));
            JSONObject body = rest.equals("/upload") ? new JSONObject() : req.json();
            if (rest.isEmpty() && m.equals("GET")) return snapshot(device, admin);
            if (rest.isEmpty() && m.equals("DELETE")) {
                need(admin);
                rooms.remove(id);
                for (Device d : devices.values()) postMsg(d.id, new JSONObject().put("t", "kicked"));
                return ok();
            }
            switch (m + " " + rest) {
                case "POST /poll": return poll(req, body, admin);
                case "POST /send": {
                    if ("meta".equals(body.optString("t"))) {
                        Track t = tracks.get(body.optInt("trackId", -1));
                        double dur = body.optDouble("duration", 0);
                        if (t != null && t.duration <= 0 && dur > 0 && dur < 86400) { t.duration = dur; rev++; }
                        int ch = body.optInt("channels", 0);
                        if (t != null && t.channels <= 0 && ch >= 1 && ch <= 32) { t.channels = ch; rev++; }
                    }
                    return ok();
                }
                case "POST /work": return ok();
                case "POST /control":
                    need(admin);
                    control(body.optString("op"), body);
                    return ok().put("rev", rev);
                case "POST /layout":
                    need(admin);
                    if (!LAYOUTS.containsKey(body.optString("layout"))) throw new Backend.Fail(400, "Unknown layout");
                    layout = body.optString("layout");
                    rev++;
                    return ok();
                case "POST /devices-auto": {
                    need(admin);
                    String lay = LAYOUTS.containsKey(body.optString("layout")) ? body.optString("layout") : layout;
                    String[] order = LAYOUTS.get(lay);
                    int n = 0;
                    for (Device d : online()) if (!d.host || body.optBoolean("includeHost")) d.role = order[n++ % order.length];
                    layout = lay;
                    rev++;
                    return new JSONObject().put("assigned", n);
                }
                case "POST /reset-delays":
                    need(admin);
                    for (Device d : devices.values()) d.delayMs = 0;
                    rev++;
                    return ok();
                case "POST /latency-test":
                    need(admin);
                    for (Device d : online()) postMsg(d.id, new JSONObject().put("t", "latency").put("bursts", 12).put("gap", 80));
                    return ok().put("devices", online().size());
                case "POST /resync":
                    need(admin);
                    resyncVer++;
                    bump();
                    return ok();
                case "POST /calibrate": case "POST /calibrate-live": {
                    need(admin);
                    List<String> order = new ArrayList<>();
                    for (Device d : online()) order.add(d.id);
                    return calibrate(device, order, false);
                }
                case "POST /calibrate-one": {
                    need(admin);
                    String target = body.optString("target"), ref = body.optString("ref");
                    for (String d : new String[]{ref, target}) {
                        Device dv = devices.get(d);
                        if (dv == null || dv.lastSeen < now() - ONLINE_MS) throw new Backend.Fail(404, "That device is not in the room right now");
                    }
                    return calibrate(device, List.of(ref, target), true);
                }
                case "POST /queue/clear": {
                    need(admin);
                    QItem cur = q(itemId);
                    boolean played = "played".equals(body.optString("which"));
                    queue.removeIf(q -> cur == null ? !played : (played ? q.pos < cur.pos : q.pos > cur.pos));
                    rev++;
                    return ok();
                }
                case "POST /tracks": return addLink(req, body, admin);
                case "POST /upload": {
                    Track t = hub.upload(req, this);
                    return added(req, t, admin, req.arg("mode"), req.arg("note"), false);
                }
                case "POST /playlists": {
                    need(admin);
                    String pn = body.optString("name", "").trim();
                    if (pn.isEmpty()) throw new Backend.Fail(400, "Name the playlist");
                    Playlist pl = new Playlist();
                    pl.id = nextId(); pl.name = pn; pl.roomId = id; pl.created = (long) now();
                    QItem cur = q(itemId);
                    boolean upcoming = "upcoming".equals(body.optString("which"));
                    for (QItem q : sorted()) if (!upcoming || cur == null || q.pos >= cur.pos) pl.tracks.add(tracks.get(q.trackId));
                    playlists.add(0, pl);
                    rev++;
                    return new JSONObject().put("id", pl.id);
                }
                case "POST /rename": {
                    need(admin);
                    String nm = body.optString("name", "").trim();
                    if (nm.isEmpty()) throw new Backend.Fail(400, "Give the session a name");
                    name = nm.substring(0, Math.min(60, nm.length()));
                    rev++;
                    return ok();
                }
                case "POST /requeue": {
                    need(admin);
                    Track t = tracks.get(body.optInt("trackId", -1));
                    if (t == null) throw new Backend.Fail(404, "Track not found");
                    return new JSONObject().put("queued", enqueue(t.id, body.optString("mode", "end"), req.name()));
                }
                case "POST /transfer-host": {
                    need(admin);
                    String dev = body.optString("deviceId", "");
                    Device t = devices.get(dev);
                    if (t == null || t.lastSeen < now() - ONLINE_MS) throw new Backend.Fail(404, "That device is not in the room right now");
                    adminToken = Backend.token();
                    for (Device d : devices.values()) d.host = d.id.equals(dev);
                    postMsg(dev, new JSONObject().put("t", "host").put("adminToken", adminToken));
                    rev++;
                    return ok();
                }
                case "POST /claim-host": {
                    if (device.isEmpty()) throw new Backend.Fail(400, "Missing device");
                    if (hostOnline()) throw new Backend.Fail(409, "The host is still connected. Ask them to transfer control, or wait until they leave.");
                    Device c = devices.get(device);
                    if (c == null || c.lastSeen < now() - 3 * ONLINE_MS) throw new Backend.Fail(403, "Join the room with sound first, then try again.");
                    adminToken = Backend.token();
                    for (Device d : devices.values()) d.host = d.id.equals(device);
                    rev++;
                    return ok().put("adminToken", adminToken);
                }
                case "POST /lan-visibility":
                    need(admin);
                    lanVisible = body.optBoolean("visible", true);
                    rev++;
                    return ok().put("lanVisible", lanVisible);
                case "POST /privacy":
                    need(admin);
                    pub = body.optBoolean("public", false);
                    rev++;
                    return ok().put("public", pub);
                case "POST /action-ready": {
                    if (device.isEmpty()) throw new Backend.Fail(400, "Missing device");
                    if (pending != null && pending.id.equals(body.optString("pendingId"))) { pending.ready.add(device); rev++; }
                    resolveTiming();
                    return ok().put("rev", rev);
                }
                default: break;
            }
            if (rest.startsWith("/devices/") && p.length >= 4) {
                String did = Backend.decode(p[3]);
                Device dev = devices.get(did);
                if (dev == null) throw new Backend.Fail(404, "Device not found");
                if (p.length == 4 && m.equals("PATCH")) {
                    if (!admin && !did.equals(device)) throw new Backend.Fail(403, "You can only change your own device");
                    if (body.has("role")) {
                        if (!List.of(ROLES).contains(body.optString("role"))) throw new Backend.Fail(400, "Unknown role");
                        dev.role = body.optString("role");
                    }
                    if (body.has("delayMs")) dev.delayMs = Math.max(-2000, Math.min(2000, body.optDouble("delayMs", dev.delayMs)));
                    if (body.has("volume")) dev.volume = Math.max(0, Math.min(1.5, body.optDouble("volume", dev.volume)));
                    String nm = body.optString("name", "").trim();
                    if (!nm.isEmpty()) dev.name = nm.substring(0, Math.min(40, nm.length()));
                    if (body.has("play")) dev.play = body.optBoolean("play", true);
                    rev++;
                    return ok();
                }
                need(admin);
                if (p.length == 4 && m.equals("DELETE")) {
                    postMsg(did, new JSONObject().put("t", "kicked"));
                    devices.remove(did);
                    rev++;
                    return ok();
                }
                if (p.length == 5 && "identify".equals(p[4])) {
                    postMsg(did, new JSONObject().put("t", "identify"));
                    return ok();
                }
            }
            if (rest.startsWith("/suggestions/") && p.length == 5) return suggestion(Backend.num(p[3]), p[4], body, device, admin);
            if (rest.startsWith("/queue/") && p.length >= 4) {
                need(admin);
                QItem q = q(Backend.num(p[3]));
                if (q == null) throw new Backend.Fail(404, "Not in the queue");
                if (p.length == 4 && m.equals("DELETE")) {
                    if (itemId != null && itemId == q.id) {
                        QItem next = nextItem(false);
                        queue.remove(q);
                        if (next != null && next != q && !paused) startItem(next.id, null);
                        else { itemId = null; paused = true; pausedPos = 0; pending = null; bump(); }
                    } else queue.remove(q);
                    rev++;
                    return ok();
                }
                if (p.length == 5 && "retry".equals(p[4])) return ok();
                if (p.length == 5 && "move".equals(p[4])) { move(q, body); return ok(); }
            }
            if (rest.startsWith("/playlists/") && p.length >= 4) {
                need(admin);
                Playlist pl = null;
                for (Playlist x : playlists) if (x.id == Backend.num(p[3])) pl = x;
                if (pl == null) throw new Backend.Fail(404, "Playlist not found");
                if (p.length == 4 && m.equals("DELETE")) { playlists.remove(pl); rev++; return ok(); }
                if (p.length == 5 && "load".equals(p[4])) {
                    if ("replace".equals(body.optString("mode")) || body.optBoolean("replace")) {
                        QItem cur = q(itemId);
                        queue.clear();
                        if (cur != null) queue.add(cur);
                    }
                    int n = 0;
                    for (Track t : pl.tracks) { tracks.putIfAbsent(t.id, t); enqueue(t.id, "end", req.name()); n++; }
                    return new JSONObject().put("added", n);
                }
            }
            throw new Backend.Fail(404, "Not found");
        }

        // A link becomes a ready track when it points at this server's media or at YouTube;
        // the stand-in fetches nothing from elsewhere, so other links end as errors.
        JSONObject addLink(Backend.Req req, JSONObject body, boolean admin) throws Exception {
            String url = body.optString("url", "").trim();
            if (url.isEmpty()) throw new Backend.Fail(400, "Paste a link to an audio file");
            if (!url.matches("(?i)^https?://.+")) throw new Backend.Fail(400, "That doesn't look like a link");
            String yt = Backend.youtubeId(url), title = body.optString("title", "");
            Track t;
            if ("youtube".equals(body.optString("kind")) || yt != null) {
                if (yt == null) throw new Backend.Fail(400, "That doesn't look like a YouTube link");
                boolean music = url.contains("music.youtube") || "ytmusic".equals(body.optString("source"));
                t = newTrack(title.isEmpty() ? (music ? "YouTube Music" : "YouTube video") : title, yt, req.name());
                t.kind = "youtube";
                t.source = music ? "ytmusic" : "youtube";
            } else {
                if (title.isEmpty()) title = Backend.decode(url.replaceAll("[?#].*$", "").replaceAll(".*/", "")).replaceAll("\\.[A-Za-z0-9]{2,4}$", "");
                t = newTrack(title, url, req.name());
                t.source = body.optString("source", "").isEmpty() ? "link" : body.optString("source");
                Path f = hub.ownMedia(url);
                if (f != null) {
                    t.url = "media/" + f.getFileName();
                    try { t.size = Files.size(f); } catch (Exception ignored) {}
                    t.duration = Backend.wavSeconds(f);
                } else {
                    t.status = "error";
                    t.error = "This server can't fetch that link";
                }
            }
            String artist = body.optString("artist", "");
            if (!artist.isEmpty() && !"null".equals(artist)) t.artist = artist;
            if (body.optDouble("duration", 0) > 0) t.duration = body.optDouble("duration");
            String image = body.optString("image", "");
            if (!image.isEmpty() && !"null".equals(image)) t.image = image;
            return added(req, t, admin, body.optString("mode", "end"), body.optString("note", null), body.optBoolean("suggest"));
        }

        Object suggestion(int sid, String action, JSONObject b, String device, boolean admin) throws Exception {
            Sugg s = null;
            for (Sugg x : suggestions) if (x.id == sid) s = x;
            if (s == null) throw new Backend.Fail(404, "Suggestion not found");
            switch (action) {
                case "vote":
                    if (device.isEmpty()) throw new Backend.Fail(400, "Missing device");
                    if (!s.voters.remove(device)) s.voters.add(device);
                    rev++;
                    return new JSONObject().put("votes", s.voters.size());
                case "withdraw":
                    if (!admin && !device.equals(s.byDevice)) throw new Backend.Fail(403, "Not your suggestion");
                    suggestions.remove(s);
                    rev++;
                    return ok();
                case "reject":
                    need(admin);
                    s.status = "rejected";
                    rev++;
                    return ok();
                case "approve":
                    need(admin);
                    s.status = "approved";
                    rev++;
                    return new JSONObject().put("queued", enqueue(s.trackId, b.optString("mode", "end"), s.byName));
                default: throw new Backend.Fail(404, "Unknown action");
            }
        }

        void control(String op, JSONObject b) throws Exception {
            double now = now();
            switch (op) {
                case "play":
                    pending = null; pauseAt = null;
                    if (q(itemId) == null) {
                        QItem q = neighbor(null, +1);
                        if (q == null) throw new Backend.Fail(409, "The queue is empty");
                        startItem(q.id, null);
                    } else if (paused) resumeAt(pausedPos, null);
                    break;
                case "toggle": control(paused || pauseAt != null ? "play" : "pause", b); break;
                case "pause":
                    if (!paused && pauseAt == null) { pauseAt = now; pausedPos = clampPos(posOf(now)); pending = null; bump(); }
                    break;
                case "seek": schedule("seek", clampPos(b.optDouble("pos", 0)), null); break;
                case "seekBy": {
                    double at = !paused && pauseAt == null ? posOf(now) : pausedPos;
                    schedule("seek", clampPos(at + b.optDouble("delta", 0)), null);
                    break;
                }
                case "next": {
                    QItem n = nextItem(false);
                    if (n == null) throw new Backend.Fail(409, "Nothing queued after this track");
                    schedule("next", null, n.id);
                    break;
                }
                case "prev": {
                    QItem prev = neighbor(itemId, -1);
                    if (posOf(now) > 3 || prev == null) schedule("seek", 0.0, null);
                    else schedule("prev", null, prev.id);
                    break;
                }
                case "playItem": {
                    schedule("playItem", null, b.optInt("itemId"));
                    if (b.has("rate")) rate = clampRate(b.optDouble("rate", 1));
                    double at = clampPos(b.optDouble("pos", 0));
                    if (at > 0) { anchor -= at * 1000.0 / rate; pausedPos = at; }
                    break;
                }
                case "stop": pending = null; pauseAt = null; paused = true; pausedPos = 0; bump(); break;
                case "shuffle": shuffle = b.optBoolean("on"); rev++; break;
                case "repeat": {
                    String r = b.optString("mode", "off");
                    repeat = r.equals("all") || r.equals("one") ? r : "off";
                    rev++;
                    break;
                }
                case "cancelPending": pending = null; rev++; break;
                case "view":
                    String v = b.optString("view", "");
                    if (v.equals("cover") || v.equals("viz")) view = v;
                    if (!b.optString("viz", "").isEmpty()) viz = b.optString("viz");
                    rev++;
                    break;
                case "test": test = b.optBoolean("on"); rev++; break;
                case "resync": resyncVer++; rev++; break;
                case "eq":
                    if (b.has("shared")) eqShared = b.optBoolean("shared");
                    if (b.optJSONObject("eq") != null) eq = b.optJSONObject("eq");
                    rev++;
                    break;
                case "mix":
                    mix = b.optJSONObject("mix");
                    if (mix != null && Math.abs(mix.optDouble("at", 0) - now) > 10000) mix.put("at", now);
                    rev++;
                    break;
                case "orbit":
                    orbit = b.has("on") ? b.optBoolean("on") : !orbit;
                    if (b.has("sec")) orbitSec = Math.max(2, Math.min(60, b.optDouble("sec", 8)));
                    if (b.has("flow")) orbitFlow = Math.max(0.3, Math.min(1.8, b.optDouble("flow", 1)));
                    rev++;
                    break;
                case "points": {
                    JSONArray list = b.optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONArray a = list.optJSONArray(i);
                        if (a == null || a.length() < 3) continue;
                        points.put(a.optInt(0), new double[]{Math.max(0, a.optDouble(1, 0)), Math.max(0, a.optDouble(2, 0)), Math.max(0, a.optDouble(3, 0))});
                    }
                    while (points.size() > 300) points.remove(points.keySet().iterator().next());
                    rev++;
                    break;
                }
                case "xfade": xfade = Math.max(0, Math.min(12, Math.round(b.optDouble("sec", 0) * 2) / 2.0)); rev++; break;
                case "clip":
                    if (b.has("drops")) drops = b.optBoolean("drops");
                    clip = Math.max(0, Math.min(3600, b.optDouble("sec", 0)));
                    rev++;
                    break;
                case "stream": stream = b.optBoolean("on"); rev++; break;
                case "rate": {
                    double nr = clampRate(b.optDouble("rate", 1));
                    if (!paused && pauseAt == null) { double pos = posOf(now); rate = nr; resumeAt(pos, now); } else rate = nr;
                    bump();
                    break;
                }
                default: throw new Backend.Fail(400, "Unknown command");
            }
        }

        void move(QItem item, JSONObject b) {
            List<QItem> order = sorted();
            if (b.has("before")) {
                if (b.isNull("before")) {
                    double max = 0;
                    for (QItem q : queue) if (q != item) max = Math.max(max, q.pos);
                    item.pos = max + 1;
                } else {
                    QItem before = q(b.optInt("before"));
                    if (before == null || before == item) return;
                    double prev = Double.NaN;
                    for (QItem q : order) if (q != item && q.pos < before.pos) prev = q.pos;
                    item.pos = Double.isNaN(prev) ? before.pos - 1 : (prev + before.pos) / 2;
                }
            } else {
                int i = order.indexOf(item) + (b.optInt("dir", 1) < 0 ? -1 : 1);
                if (i < 0 || i >= order.size()) return;
                double swap = order.get(i).pos;
                order.get(i).pos = item.pos;
                item.pos = swap;
            }
            rev++;
        }

        JSONObject listRow() throws Exception {
            Track t = cur();
            return new JSONObject().put("id", id).put("name", name).put("listeners", online().size())
                    .put("playing", !paused && t != null)
                    .put("nowPlaying", t == null ? JSONObject.NULL : new JSONObject().put("title", t.title).put("artist", t.artist == null ? "" : t.artist))
                    .put("lastActive", lastPresence()).put("createdAt", created).put("public", pub).put("lanVisible", lanVisible)
                    .put("hostOnline", hostOnline()).put("hostName", hostName()).put("offline", false);
        }

        JSONObject snapshot(String device, boolean admin) throws Exception {
            Object n = JSONObject.NULL;
            JSONObject pts = new JSONObject();
            for (Map.Entry<Integer, double[]> e : points.entrySet()) pts.put(String.valueOf(e.getKey()), new JSONArray(e.getValue()));
            Track cur = cur();
            JSONObject playback = new JSONObject().put("itemId", itemId == null ? n : itemId).put("anchor", anchor)
                    .put("startAt", startAt).put("paused", paused).put("pausedPos", pausedPos).put("pauseAt", pauseAt == null ? n : pauseAt)
                    .put("pending", pendingJson()).put("test", test).put("rev", rev).put("syncVer", syncVer).put("resyncVer", resyncVer)
                    .put("track", cur == null ? n : cur.json()).put("shuffle", shuffle).put("repeat", repeat).put("view", view).put("viz", viz)
                    .put("eqShared", eqShared).put("eq", eq == null ? n : eq).put("orbit", orbit).put("orbitSec", orbitSec)
                    .put("orbitFlow", orbitFlow).put("xfade", xfade).put("clip", clip).put("drops", drops)
                    .put("stream", stream ? new JSONObject().put("port", 8790) : n).put("points", pts).put("rate", rate).put("mix", mix == null ? n : mix);
            JSONArray q = new JSONArray();
            for (QItem i : sorted()) {
                Track t = tracks.get(i.trackId);
                if (t != null) q.put(new JSONObject().put("id", i.id).put("pos", i.pos).put("addedBy", i.addedBy == null ? n : i.addedBy).put("track", t.json()));
            }
            List<Sugg> ss = new ArrayList<>(suggestions);
            ss.sort((a, b) -> {
                int ao = "pending".equals(a.status) ? 0 : 1, bo = "pending".equals(b.status) ? 0 : 1;
                return ao != bo ? ao - bo : b.id - a.id;
            });
            JSONArray sug = new JSONArray();
            for (Sugg s : ss) {
                Track t = tracks.get(s.trackId);
                if (t == null || (!admin && (device == null || !device.equals(s.byDevice)))) continue;
                JSONObject o = new JSONObject().put("id", s.id).put("by", s.byName).put("byDevice", s.byDevice)
                        .put("note", s.note == null ? n : s.note).put("status", s.status).put("votes", s.voters.size())
                        .put("createdAt", s.created).put("track", t.json());
                if (admin) o.put("voters", new JSONArray(s.voters));
                sug.put(o);
            }
            long cutoff = (long) now() - ONLINE_MS;
            List<Device> ds = new ArrayList<>(devices.values());
            ds.sort((a, b) -> Boolean.compare(b.lastSeen >= cutoff, a.lastSeen >= cutoff));
            JSONArray devs = new JSONArray();
            for (Device d : ds) {
                boolean on = d.lastSeen >= cutoff;
                devs.put(new JSONObject().put("id", d.id).put("name", d.name).put("role", d.role).put("delayMs", d.delayMs)
                        .put("volume", d.volume).put("online", on).put("isAdmin", on && d.host).put("play", d.play));
            }
            JSONArray hist = new JSONArray();
            for (int i = plays.size() - 1; i >= 0; i--) {
                Track t = tracks.get((int) plays.get(i)[1]);
                if (t != null) hist.put(new JSONObject().put("id", plays.get(i)[0]).put("at", plays.get(i)[2]).put("track", t.json()));
            }
            JSONArray pls = new JSONArray();
            for (Playlist pl : playlists)
                pls.put(new JSONObject().put("id", pl.id).put("name", pl.name).put("count", pl.tracks.size()).put("createdAt", pl.created).put("roomId", pl.roomId));
            return new JSONObject().put("t", "state")
                    .put("room", new JSONObject().put("id", id).put("name", name).put("layout", layout).put("createdAt", created)
                            .put("public", pub).put("lanVisible", lanVisible).put("hostOnline", hostOnline())
                            .put("ownerDevice", ownerDevice == null ? n : ownerDevice).put("offline", false))
                    .put("playback", playback).put("queue", q).put("suggestions", sug).put("devices", devs)
                    .put("history", hist).put("playlists", pls);
        }
    }
}
