/*
 * Advertises and discovers rooms over UDP broadcast on the local network. A Broadcaster builds one
 * JSON payload and, on its own single background thread, sends it every PERIOD_MS to the global
 * broadcast address and to each address from LanScan.broadcasts(), all on PORT. A Listener binds
 * PORT on its own thread, filters datagrams by their service field, and posts each valid room to a
 * Found callback on the main looper. Both hold a Wi-Fi multicast lock while running and follow the
 * same pattern: stop() clears the run flag, closes the socket and releases the lock, and start()
 * calls stop() before opening anything new.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * UDP broadcast discovery of rooms on the local network (port {@code 41235}, sent every 1.5 s).
 */
final class LanUdp {

    /**
     * Broadcaster and Listener both use this one port, so they only find each other when they
     * agree on it.
     */
    static final int PORT = 41235;
    /**
     * Delay between broadcast rounds, so a listener may wait up to this long to hear a newly
     * started room.
     */
    private static final int PERIOD_MS = 1500;

    private LanUdp() {
    }

    /**
     * Acquires a non-reference-counted multicast lock, or returns null if that is not possible.
     */
    public static WifiManager.MulticastLock multicastLock(Context ctx) {
        // Non-reference-counted means one release() frees the lock however many times acquire()
        // ran, which matches the single release in each stop(). Any failure, such as a missing
        // permission, yields null, and the null checks in stop() let callers run without the lock.
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return null;
            }
            WifiManager.MulticastLock lock = wm.createMulticastLock("syncwave-lan");
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Broadcasts a {service, r, n, s} JSON payload on the LAN every 1.5 s until stopped.
     */
    public static final class Broadcaster {
        private DatagramSocket sock;
        private WifiManager.MulticastLock lock;
        private final AtomicBoolean run = new AtomicBoolean();
        private final ExecutorService io = Executors.newSingleThreadExecutor();
        /**
         * The last payload started; start() compares against it so repeated calls with identical
         * room data keep the current loop instead of restarting it.
         */
        private String payload;
        /** Bumped by each start(); a loop keeps running only while it matches the value it saw. */
        private volatile int gen;

        public void start(Context ctx, String roomCode, String hostName, String ipUrl) {
            String json;
            try {
                // A missing host name falls back to "SyncWave", and the server URL goes through
                // Prefs.normalizeServer, so the duplicate check below compares normalized values.
                // If building the JSON fails, the method returns without touching a running
                // broadcast.
                json = new JSONObject()
                        .put("service", "SyncWave")
                        .put("r", roomCode)
                        .put("n", hostName == null ? "SyncWave" : hostName)
                        .put("s", Prefs.normalizeServer(ipUrl))
                        .toString();
            } catch (Exception e) {
                return;
            }
            if (run.get() && json.equals(payload)) {
                return;
            }
            stop();
            payload = json;
            // The lock is acquired on the caller's thread, and a null lock still lets the loop
            // run.
            lock = multicastLock(ctx);
            gen++;
            run.set(true);
            io.execute(this::runLoop);
        }

        /** Sends the payload every PERIOD_MS until stop(); runs on io. */
        void runLoop() {
                final int g = gen;
                try {
                    sock = new DatagramSocket();
                    sock.setBroadcast(true);
                    // The bytes are encoded once, so this loop keeps sending the same data even if
                    // payload is reassigned later.
                    byte[] buf = payload.getBytes(StandardCharsets.UTF_8);
                    InetAddress addr = InetAddress.getByName("255.255.255.255");
                    while (run.get() && g == gen) {
                        try {
                            DatagramPacket p = new DatagramPacket(buf, buf.length, addr, PORT);
                            sock.send(p);
                            // Each extra address is sent in its own try, so one failing address
                            // does not skip the rest; the outer catch keeps the loop going after a
                            // failed round.
                            for (InetAddress d : LanScan.broadcasts()) {
                                try {
                                    sock.send(new DatagramPacket(buf, buf.length, d, PORT));
                                } catch (Exception ignored) {
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // An interrupt breaks out of the loop, and the finally block then
                            // closes the socket.
                            Thread.sleep(PERIOD_MS);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The field is copied first because stop() may set it to null from another
                    // thread, and closing an already closed DatagramSocket has no effect.
                    DatagramSocket s = sock;
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception ignored) {
                        }
                    }
                    sock = null;
                }
        }

        /**
         * Can be called when nothing is running, because every step checks for null. Closing the
         * socket here makes a pending send fail inside the loop, which is caught, and the cleared
         * run flag ends the loop after its sleep.
         */
        public void stop() {
            run.set(false);
            DatagramSocket s = sock;
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
            sock = null;
            if (lock != null && lock.isHeld()) {
                try {
                    lock.release();
                } catch (Exception ignored) {
                }
            }
            lock = null;
        }
    }

    /**
     * Listens for broadcast JSON lobbies ({@code service:SyncWave}, {@code r} = code, {@code n} = name, {@code s} = server URL)
     * and invokes {@link Found} on the main thread.
     */
    public static final class Listener {
        private DatagramSocket sock;
        private WifiManager.MulticastLock lock;
        private final AtomicBoolean run = new AtomicBoolean();
        private final ExecutorService io = Executors.newSingleThreadExecutor();
        private final Handler main = new Handler(Looper.getMainLooper());

        public void start(Context ctx, Found cb) {
            stop();
            lock = multicastLock(ctx);
            run.set(true);
            io.execute(() -> runReceiveLoop(cb));
        }

        /** Receives datagrams until stop(); runs on io. */
        void runReceiveLoop(Found cb) {
                try {
                    // The socket is created unbound so SO_REUSEADDR can be set before bind,
                    // because the option only takes effect if it is set before binding.
                    sock = new DatagramSocket(null);
                    sock.setReuseAddress(true);
                    sock.setBroadcast(true);
                    sock.bind(new InetSocketAddress(PORT));
                    // 2048 bytes is the largest datagram read, and a longer one is truncated to
                    // this size.
                    byte[] buf = new byte[2048];
                    while (run.get()) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        // This blocks until a datagram arrives. When stop() closes the socket,
                        // this call throws, the exception leaves through the outer catch, and the
                        // loop ends.
                        sock.receive(p);
                        String txt = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        try {
                            JSONObject o = new JSONObject(txt);
                            // Packets without service "SyncWave", or with an empty r or s, are
                            // skipped, while an empty n is still reported.
                            if (!"SyncWave".equals(o.optString("service"))) {
                                continue;
                            }
                            String r = o.optString("r");
                            String n = o.optString("n");
                            String s = o.optString("s");
                            if (r.isEmpty() || s.isEmpty()) {
                                continue;
                            }
                            // For hub URLs, use the sender's address with the hub's port.
                            String via = s;
                            if (LocalHub.isHubUrl(s) && p.getAddress() != null) {
                                via = "http://" + p.getAddress().getHostAddress() + ":" + LocalHub.portOf(s) + "/";
                            }
                            String viaF = via;
                            final Found fcb = cb;
                            // The Handler runs the callback on the main thread. A room is reported
                            // again for every broadcast heard, roughly every PERIOD_MS, so
                            // receivers must tolerate duplicates.
                            main.post(() -> fcb.onRoom(viaF, r, n));
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    DatagramSocket s = sock;
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception ignored) {
                        }
                    }
                    sock = null;
                }
        }

        public void stop() {
            run.set(false);
            DatagramSocket s = sock;
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
            sock = null;
            if (lock != null && lock.isHeld()) {
                try {
                    lock.release();
                } catch (Exception ignored) {
                }
            }
            lock = null;
        }
    }

    /**
     * Called on the main thread for each discovered room.
     */
    public interface Found {
        void onRoom(String serverUrl, String code, String name);
    }
}
