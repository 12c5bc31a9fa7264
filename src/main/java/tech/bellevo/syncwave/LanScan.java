package tech.bellevo.syncwave;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's LAN addresses, and a sweep for offline rooms: every host of each local /24 is asked
 * for GET /discover on the hub ports 8787-8789. Listener calls come from worker threads.
 */
public final class LanScan {
    private LanScan() { }

    /** How long a whole sweep may take before onDone is called anyway. */
    static final int DEADLINE_MS = 12_000;
    private static final int CONNECT_MS = 350;
    private static final int[] PORTS = {8787, 8788, 8789};

    public interface Listener {
        void onStatus(String msg);
        void onRoom(Room r);
        void onDone();
    }

    /** One room found by a sweep or listed by a server. */
    public static final class Room {
        public String server, id, name, sub, hostName;
        public boolean playing;
    }

    /** The phone's preferred LAN IPv4 (Wi-Fi or hotspot first), null when it has none. */
    public static String localIpv4Public() {
        List<String> all = allIpv4();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every non-loopback IPv4 of the interfaces that are up, Wi-Fi and hotspot ones first. */
    public static List<String> allIpv4() {
        List<Object[]> found = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String n = ni.getName() == null ? "" : ni.getName();
                int rank = n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("swlan") ? 0
                        : n.startsWith("eth") || n.startsWith("rndis") ? 1 : 2;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                        found.add(new Object[]{rank, a.getHostAddress()});
                }
            }
        } catch (Exception ignored) { }
        found.sort(LanScan::compareByRank);
        List<String> out = new ArrayList<>();
        for (Object[] f : found) if (!out.contains((String) f[1])) out.add((String) f[1]);
        return out;
    }

    static int compareByRank(Object[] a, Object[] b) {
        return Integer.compare((Integer) a[0], (Integer) b[0]);
    }

    /** The directed broadcast address of each IPv4 interface that is up. */
    public static Iterable<InetAddress> broadcasts() {
        List<InetAddress> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress b = ia.getBroadcast();
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Lists the LAN-visible rooms of the given server (when not null), then sweeps each local /24.
     * onDone is called once, when every probe has answered or after DEADLINE_MS.
     */
    public static void scanAsync(String server, Listener l) {
        ExecutorService pool = Executors.newFixedThreadPool(48, r -> {
            Thread t = new Thread(r, "lan-scan");
            t.setDaemon(true);
            return t;
        });
        AtomicBoolean done = new AtomicBoolean();
        Set<String> seen = Collections.synchronizedSet(new HashSet<>());
        Runnable finish = () -> finishOnce(done, pool, l);
        Thread watchdog = new Thread(() -> startMilliSeconds(finish), "lan-scan-deadline");
        watchdog.setDaemon(true);
        watchdog.start();
        pool.execute(() -> {
            if (server != null) scanServer(l, server, seen);
            List<String> hosts = new ArrayList<>();
            for (String ip : allIpv4()) {
                String pre = ip.substring(0, ip.lastIndexOf('.') + 1);
                for (int i = 1; i < 255; i++) if (!hosts.contains(pre + i)) hosts.add(pre + i);
            }
            if (!hosts.isEmpty()) l.onStatus("Looking on this Wi‑Fi…");
            ScanBatch batch = new ScanBatch(hosts.size(), () -> invokeThenPost(finish));
            if (hosts.isEmpty()) batch.one();
            AtomicInteger found = new AtomicInteger();
            for (String h : hosts) {
                try { pool.execute(() -> probeHost(h, seen, l, found, batch)); }
                catch (Exception stopped) { return; }
            }
        });
    }

    /** Lists the rooms a server's /discover returns. */
    static void scanServer(Listener l, String server, Set seen) {
        try {
            report(l, server, seen, discover(server, 4000));
        } catch (Exception ignored) { }
    }

    /** Asks one host on each hub port; reports its rooms and counts the host as probed. */
    static void probeHost(String host, Set seen, Listener l, AtomicInteger found, ScanBatch batch) {
        try {
            for (int port : PORTS) {
                String base = "http://" + host + ":" + port + "/";
                JSONObject reply;
                try { reply = discover(base, CONNECT_MS); } catch (Exception none) { continue; }
                found.addAndGet(report(l, base, seen, reply));
            }
        } finally {
            batch.one();
        }
    }

    /** Calls onDone once, and ends the sweep's threads. */
    static void finishOnce(AtomicBoolean done, ExecutorService pool, Listener l) {
        if (done.getAndSet(true)) return;
        pool.shutdownNow();
        l.onDone();
    }

    /** Runs the finishing step at once (every probe answered). */
    static void invokeThenPost(Runnable finish) {
        finish.run();
    }

    /** Waits DEADLINE_MS, then runs the finishing step (a no-op when it already ran). */
    static void startMilliSeconds(Runnable finish) {
        try { Thread.sleep(DEADLINE_MS); } catch (InterruptedException e) { return; }
        finish.run();
    }

    private static JSONObject discover(String base, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api.php?p=" + Api.enc("/discover")).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(Math.max(timeout, 1500));
        c.setRequestProperty("Accept", "application/json");
        try {
            if (c.getResponseCode() != 200) throw new java.io.IOException("no hub");
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0 && bo.size() < 1 << 20) bo.write(buf, 0, n);
                return new JSONObject(bo.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            c.disconnect();
        }
    }

    private static int report(Listener l, String base, Set seen, JSONObject reply) {
        if (!"SyncWave".equals(reply.optString("service"))) return 0;
        String server = reply.optString("origin", "");
        // A hub names itself by the address the request came in on; the probed base is used when
        // it names the loopback address.
        if (server.isEmpty() || server.contains("//127.")) server = base;
        JSONArray rooms = reply.optJSONArray("rooms");
        int n = 0;
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            JSONObject o = rooms.optJSONObject(i);
            if (o == null || o.optString("id").isEmpty()) continue;
            if (!seen.add(Prefs.normalizeServer(server) + o.optString("id"))) continue;
            Room r = new Room();
            r.server = server;
            r.id = o.optString("id");
            r.name = o.optString("name", "Room " + r.id);
            r.hostName = o.optString("hostName", "");
            r.playing = o.optBoolean("playing");
            int listeners = o.optInt("listeners");
            r.sub = (reply.optBoolean("offline") ? "Offline room" : "Online room") + " · "
                    + listeners + (listeners == 1 ? " listener" : " listeners");
            l.onRoom(r);
            n++;
        }
        return n;
    }
}
