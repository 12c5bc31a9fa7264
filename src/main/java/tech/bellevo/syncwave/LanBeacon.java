package tech.bellevo.syncwave;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;

/**
 * Makes a hosted room findable on the LAN: an mDNS (NSD) service of type _syncwave._tcp whose TXT
 * record holds the room code (r), name (n) and server URL (s), plus the UDP broadcast of LanUdp.
 * Browser finds such services and reports (server URL, room code, name) on the main thread.
 */
public final class LanBeacon {
    static final String TYPE = "_syncwave._tcp.";

    /** Called on the main thread for each room found. */
    public interface Found {
        void onRoom(String server, String code, String name);
    }

    private final Context ctx;
    private final LanUdp.Broadcaster udp = new LanUdp.Broadcaster();
    private NsdManager.RegistrationListener reg;
    /** code|name|server of what is advertised now; null when nothing is. */
    private String key;
    /** Port and name the service was registered under, once NSD confirms it. */
    int hostingPort;
    String hostingName;

    public LanBeacon(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * Advertises the room while this phone hosts it and it is visible on the LAN; stops otherwise.
     * Repeated calls with the same values change nothing.
     */
    public synchronized void update(boolean isHost, boolean lanVisible, String code, String roomName, String publicBase) {
        if (!isHost || !lanVisible || code == null || publicBase == null) { stop(); return; }
        String k = code + "|" + roomName + "|" + publicBase;
        if (k.equals(key)) return;
        stop();
        key = k;
        udp.start(ctx, code, roomName, publicBase);
        try {
            NsdManager nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            if (nsd == null) return;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName("SyncWave " + code);
            info.setServiceType(TYPE);
            int port = LocalHub.portOf(publicBase);
            info.setPort(port > 0 ? port : 443);
            info.setAttribute("r", code);
            info.setAttribute("n", roomName == null ? "" : roomName);
            info.setAttribute("s", Prefs.normalizeServer(publicBase));
            reg = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo si) {
                    onHosting(LanBeacon.this, si.getPort(), code, si.getServiceName());
                }
                @Override public void onRegistrationFailed(NsdServiceInfo si, int error) { }
                @Override public void onServiceUnregistered(NsdServiceInfo si) { }
                @Override public void onUnregistrationFailed(NsdServiceInfo si, int error) { }
            };
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, reg);
        } catch (Exception e) {
            reg = null;
        }
    }

    /** NSD registered the service: records under which port and name it is advertised. */
    static void onHosting(LanBeacon b, int port, String code, String name) {
        synchronized (b) {
            b.hostingPort = port;
            b.hostingName = name;
        }
    }

    /** Stops both the mDNS service and the UDP broadcast. */
    public synchronized void stop() {
        key = null;
        hostingName = null;
        udp.stop();
        if (reg != null) {
            try {
                ((NsdManager) ctx.getSystemService(Context.NSD_SERVICE)).unregisterService(reg);
            } catch (Exception ignored) { }
            reg = null;
        }
    }

    /** Looks for rooms advertised by LanBeacon on the LAN, until stop(). */
    public static final class Browser {
        private final Context ctx;
        private final Found cb;
        private final Handler main = new Handler(Looper.getMainLooper());
        private NsdManager nsd;
        private NsdManager.DiscoveryListener disc;
        private volatile boolean running;
        /** Services waiting for their turn to resolve; NSD resolves one at a time. */
        private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
        private boolean resolving;

        public Browser(Context ctx, Found cb) {
            this.ctx = ctx.getApplicationContext();
            this.cb = cb;
        }

        public void start() {
            stop();
            running = true;
            try {
                nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
                if (nsd == null) return;
                disc = new NsdManager.DiscoveryListener() {
                    @Override public void onServiceFound(NsdServiceInfo si) {
                        if (running) resolve(si);
                    }
                    @Override public void onStartDiscoveryFailed(String type, int error) { }
                    @Override public void onStopDiscoveryFailed(String type, int error) { }
                    @Override public void onDiscoveryStarted(String type) { }
                    @Override public void onDiscoveryStopped(String type) { }
                    @Override public void onServiceLost(NsdServiceInfo si) { }
                };
                nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, disc);
            } catch (Exception e) {
                disc = null;
            }
        }

        @SuppressWarnings("deprecation")
        private void resolve(NsdServiceInfo si) {
            synchronized (pending) {
                if (resolving) { pending.add(si); return; }
                resolving = true;
            }
            try {
                nsd.resolveService(si, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo s, int error) { next(); }
                    @Override public void onServiceResolved(NsdServiceInfo s) { found(s); next(); }
                });
            } catch (Exception ignored) { next(); }
        }

        /** Starts resolving the next waiting service, if any. */
        private void next() {
            NsdServiceInfo n;
            synchronized (pending) {
                resolving = false;
                n = running ? pending.poll() : null;
                if (n == null) pending.clear();
            }
            if (n != null) resolve(n);
        }

        /** Reports a resolved service: the room's server comes from TXT "s", else host and port. */
        void found(NsdServiceInfo s) {
            Map<String, byte[]> a = s.getAttributes();
            String code = txt(a, "r"), name = txt(a, "n"), server = txt(a, "s");
            if (code.isEmpty()) return;
            if (server.isEmpty() || LocalHub.isHubUrl(server)) {
                if (s.getHost() != null) server = "http://" + s.getHost().getHostAddress() + ":" + s.getPort() + "/";
                if (server.isEmpty()) return;
            }
            String srv = server;
            String nm = name.isEmpty() ? "Room " + code : name;
            main.post(() -> { if (running) cb.onRoom(srv, code, nm); });
        }

        private static String txt(Map<String, byte[]> a, String k) {
            byte[] v = a == null ? null : a.get(k);
            return v == null ? "" : new String(v, StandardCharsets.UTF_8);
        }

        public void stop() {
            running = false;
            if (nsd != null && disc != null) {
                try { nsd.stopServiceDiscovery(disc); } catch (Exception ignored) { }
            }
            disc = null;
        }
    }
}
