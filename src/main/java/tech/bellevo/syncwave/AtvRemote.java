/*
 * Discovers Android TV devices on the local network over mDNS, pairs with one by exchanging a
 * typed code over a TLS socket, then keeps a second mutual-TLS connection open to send key
 * presses, text and links. UI calls return quickly and hand network work to a single io executor,
 * while a daemon reader thread answers the TV's messages and a separate writer executor serialises
 * outgoing frames. Shared state (connected, connecting, tv, note, remote) is read by the UI and
 * changed from these threads, and every change is announced to listeners on the main thread.
 * Pairing must finish before connecting, because the remote connection accepts only the public key
 * stored by pairing. Messages are varint-length-prefixed protobufs built and parsed by the small
 * Pb class.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * AtvRemote makes the phone an Android TV remote.
 *
 * Pairing happens once: the TV shows a code, the user types it in, and after that the TV accepts a
 * TLS connection with our client certificate and treats it as a remote. Key presses, text and links
 * are then sent as small protobuf messages.
 */
final class AtvRemote {
    /**
     * A discovered or remembered TV; two Tv values are equal when their hosts match, so one TV
     * resolved under different names is listed once.
     */
    public static final class Tv {
        final String host, name; public Tv(String n, String h) { name = n; host = h; }
        @Override public boolean equals(Object o) { return o instanceof Tv && ((Tv) o).host.equals(host); }
        @Override public int hashCode() { return host.hashCode(); }
    }

    /**
     * changed() delivers this callback on the main thread.
     */
    public interface Listener { void changed(); }
    /** Called when the TV shows its code and we need the user to read it off the screen. */
    public interface CodeAsk { void ask(Tv tv); }

    /**
     * Application context, so the process-wide singleton does not hold on to an activity.
     */
    private final Context ctx;
    private static AtvRemote inst;
    /**
     * The first call creates the instance from the caller's application context, and every later
     * call returns that same instance.
     */
    public static AtvRemote get(Context c) { if (inst == null) inst = new AtvRemote(c.getApplicationContext()); return inst; }

    /**
     * Posts listener callbacks, service-found handling and timeouts onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs connect, pair, submit and disconnect steps one at a time in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Serialises writes to the remote socket so two frames never interleave on the stream.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new ArrayList<>();
    private AtvRemote(Context c) { ctx = c; }
    /**
     * Adding the same listener twice is ignored, so it is called once per change.
     */
    public void listen(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void unlisten(Listener l) { listeners.remove(l); }
    /**
     * Iterates over a copy so a listener may unlisten itself during the callback.
     */
    private void changed() { main.post(() -> { for (Listener l : new ArrayList<>(listeners)) l.changed(); }); }

    private final List<Tv> found = new ArrayList<>();
    private NsdManager nsd; private NsdManager.DiscoveryListener discovery;
    /**
     * Services found but not yet resolved, handled first in, first out.
     */
    private WifiManager.MulticastLock mlock; private final List<NsdServiceInfo> toResolve = new ArrayList<>();
    private boolean resolving;

    /**
     * Reports true if any network has a Wi‑Fi or Ethernet transport, and also when the
     * connectivity service is missing or throws, so a failed check never blocks the user.
     */
    public boolean onWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                   || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return true;
            }
            return false;
        } catch (Exception e) { return true; }
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    public List<Tv> found() { return new ArrayList<>(found); }

    // Discovery: the TV advertises over mDNS as _androidtvremote2._tcp.
    public void discover() {
        // A non-null discovery listener means discovery is already running, so repeated calls do
        // nothing.
        if (discovery != null) return;
        nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) return;
        try { // hold a multicast lock while discovering
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            // Not reference-counted, so the single release in stopDiscovery or on failure frees
            // the lock however many times discover acquired it.
            if (wm != null) { mlock = wm.createMulticastLock("sw-atv"); mlock.setReferenceCounted(false); mlock.acquire(); }
        } catch (Exception ignored) {}
        discovery = new Discovery(this);
        // If discovery cannot start, the listener is cleared so a later discover() can try again,
        // and the lock is released.
        try { nsd.discoverServices("_androidtvremote2._tcp", NsdManager.PROTOCOL_DNS_SD, discovery); }
        catch (Exception e) { discovery = null; try { if (mlock != null) mlock.release(); } catch (Exception ignored) {} }
    }
    /**
     * Clears the busy flag so the queue moves on to the next service after a failed resolve.
     */
    void resolveFailed() { resolving = false; resolveNext(); }

    private void resolveNext() {
        // Only one resolve is in flight at a time; the next one starts when the current one
        // succeeds or fails.
        if (resolving || toResolve.isEmpty() || nsd == null) return;
        resolving = true;
        NsdServiceInfo info = toResolve.remove(0);
        nsd.resolveService(info, new Resolver(this));
    }

    /** Hears the TVs that advertise the remote service. */
    static final class Discovery implements NsdManager.DiscoveryListener {
        final AtvRemote r;
        Discovery(AtvRemote r) { this.r = r; }
        @Override public void onDiscoveryStarted(String s) {}
        /**
         * NSD calls this off the main thread; posting keeps the toResolve queue and the resolving
         * flag on the main looper.
         */
        @Override public void onServiceFound(NsdServiceInfo info) { r.main.post(() -> handleServiceFound(this, info)); }
        @Override public void onServiceLost(NsdServiceInfo info) {}
        @Override public void onDiscoveryStopped(String s) {}
        @Override public void onStartDiscoveryFailed(String s, int e) {
            // Clearing the listener lets discover() be called again after a failed start.
            r.discovery = null;
            try { if (r.mlock != null) r.mlock.release(); } catch (Exception ignored) {}
        }
        @Override public void onStopDiscoveryFailed(String s, int e) {}

        static void handleServiceFound(Discovery d, NsdServiceInfo info) { d.r.toResolve.add(info); d.r.resolveNext(); }
    }

    /** Resolves one found TV to its address, then the next one. */
    static final class Resolver implements NsdManager.ResolveListener {
        final AtvRemote r;
        Resolver(AtvRemote r) { this.r = r; }
        @Override public void onResolveFailed(NsdServiceInfo in, int e) {
            // Posted so the busy flag is cleared and the queue advances on the main thread.
            r.main.post(r::resolveFailed);
        }
        @Override public void onServiceResolved(NsdServiceInfo in) { r.main.post(() -> handleServiceResolved(this, in)); }

        /**
         * Runs on the main thread; it records the TV by service name and host address, notifies
         * listeners only for a host not seen before, then resolves the next queued service.
         */
        static void handleServiceResolved(Resolver res, NsdServiceInfo in) {
            AtvRemote r = res.r;
            r.resolving = false;
            if (in.getHost() != null) {
                Tv t = new Tv(in.getServiceName(), in.getHost().getHostAddress());
                if (!r.found.contains(t)) { r.found.add(t); r.changed(); }
            }
            r.resolveNext();
        }
    }
    public void stopDiscovery() {
        // Failures while stopping are ignored; the listener is cleared anyway so discover() can
        // start afresh.
        try { if (nsd != null && discovery != null) nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) {}
        discovery = null;
        try { if (mlock != null) mlock.release(); } catch (Exception ignored) {}
    }

    // ── State the UI reads ──────────────────────────────────────────────────────────────────
    private volatile boolean connected, connecting;
    /**
     * Volatile because io and reader threads write these fields while the UI reads them.
     */
    private volatile Tv tv;           // TV we are connecting or connected to
    private volatile OutputStream remoteOut;
    private volatile javax.net.ssl.SSLSocket remote;
    /**
     * Pairing socket and its streams, used by the pairing steps on the io executor and cleared by
     * closePair.
     */
    private SSLSocket pairSock; private OutputStream pairOut; private DataInputStream pairIn;
    /**
     * Set while a pairing is in progress; submitCode reads it to know which TV the code belongs
     * to.
     */
    private Tv pairingTv;
    private volatile String note = "";  // a single human sentence about what's happening

    public boolean connected() { return connected; }
    public boolean connecting() { return connecting; }
    public Tv tv() { return tv; }
    public String note() { return note; }
    public Tv pairing() { return pairingTv; }

    // ── Connection ──────────────────────────────────────────────────────────────────────────
    private static final int PAIR_PORT = 6467;
    private static final int REMOTE_PORT = 6466;

    /** Reconnect to a TV we've paired with before, without asking for a code. */
    public void connect(Tv t) {
        // Ignored for null, for the TV already connected, or while any connection attempt is in
        // progress.
        if (t == null || (connected && t.equals(tv)) || connecting) return;
        connecting = true; tv = t; note = "Connecting to " + t.name + " over Wi‑Fi…"; changed();
        // The socket work runs on io, so this returns at once with connecting already set.
        io.execute(() -> openConnection(t));
    }

    private void openConnection(Tv t) {
        try {
            // Closes any earlier link first; because disconnectNow clears remote before closing,
            // the old reader sees it is no longer current and exits without changing state.
            disconnectNow();
            javax.net.ssl.SSLSocket s = open(t.host, REMOTE_PORT);
            remote = s;
            remoteOut = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Saved so last() can offer this TV next time.
            Prefs.put(ctx, "atv.host", t.host); Prefs.put(ctx, "atv.name", t.name);
            Thread reader = new Thread(() -> readLoop(s, in), "sw-atv-read"); reader.setDaemon(true); reader.start();
            // A TV that takes the link but never says it is ready is given up after 10 s.
            main.postDelayed(() -> { if (s == remote && !connected) { connecting = false; note = t.name + " didn't answer"; disconnect(); } }, 10000);
        } catch (Exception e) {
            connecting = false; connected = false;
            // On a TLS failure, forget the pairing so it is done again.
            if (e instanceof SSLException) Prefs.put(ctx, "atv.paired." + t.host, "0");
            // why() gives the exception message, or its class name when there is no message.
            note = "Couldn't reach " + t.name + " over Wi‑Fi: " + why(e);
            changed();
        }
    }

    /**
     * Reads one length-prefixed message per pass and loops only while this socket is still the
     * current link; a read error or close ends the loop.
     */
    private void readLoop(javax.net.ssl.SSLSocket s, DataInputStream in) {
        try {
            while (s == remote) {
                Map<Integer, List<Object>> m = Pb.parse(read(in));
                if (m.containsKey(1)) {
                    // Answer the TV's field 1 with our device and app info.
                    byte[] app = new Pb().str(1, Build.MODEL).str(2, Build.MANUFACTURER)
                        .varint(3, 1).str(4, "1").str(5, "atvremote").str(6, "1.0.0").bytes();
                    // Sent in reply to field 1: field 1 holds the fixed number 622 and field 2
                    // holds the app block built above.
                    byte[] cfg = new Pb().varint(1, 622).msg(2, app).bytes();
                    sendRemote(new Pb().msg(1, cfg).bytes());
                }
                if (m.containsKey(2)) {                       // field 2 → we're ready
                    // Replies with the same fixed number, then marks the link up the first time,
                    // which also stops the 10 s timeout from dropping it.
                    sendRemote(new Pb().msg(2, new Pb().varint(1, 622).bytes()).bytes());
                    if (!connected) { connected = true; connecting = false; note = ""; changed(); }
                }
                if (m.containsKey(8)) {                       // Ping → Pong with the same value
                    // Takes varint field 1 from the nested ping message (0 if missing) and echoes
                    // it in field 9, e.g. a ping value 42 gets a pong with 42.
                    long val = Pb.num(Pb.parse((byte[]) m.get(8).get(0)), 1, 0);
                    sendRemote(new Pb().msg(9, new Pb().varint(1, val).bytes()).bytes());
                }
                // A field 40 message also marks the link up if no field 2 has arrived yet.
                if (m.containsKey(40)) { if (!connected) { connected = true; connecting = false; note = ""; changed(); } }
            }
        } catch (Exception e) {
            // Only the current link reports a failure; a socket closed on purpose by disconnectNow
            // has already been replaced.
            if (s == remote) {
                boolean was = connected; connected = false; connecting = false; remote = null;
                note = was ? (tv != null ? tv.name : "The TV") + " went away"
                           : "The TV closed the link — pair it again";
                // A link that closes before it ever became ready has its pairing cleared, so
                // last() stops offering this TV and it must be paired again.
                if (!was && tv != null) Prefs.put(ctx, "atv.paired." + tv.host, "0");
                changed();
            }
        }
    }

    /**
     * The socket is closed on io while listeners are notified without waiting for that close.
     */
    public void disconnect() { io.execute(this::disconnectNow); changed(); }

    /**
     * The pairing fields are cleared at once; the socket itself is closed later on io.
     */
    public void cancelPair() { io.execute(this::closePair); pairingTv = null; note = ""; changed(); }

    private void disconnectNow() {
        // remote is cleared before close so the reader's resulting exception is ignored.
        javax.net.ssl.SSLSocket s = remote; remote = null; remoteOut = null; connected = false;
        if (s != null) { try { s.close(); } catch (Exception ignored) {} }
    }
    private void closePair() {
        try { if (pairSock != null) pairSock.close(); } catch (Exception ignored) {} pairSock = null;
    }

    // ── Keys ────────────────────────────────────────────────────────────────────────────────
    public void key(int keycode) {
        if (!connected) return;
        // Key event in field 10: the Android keycode in field 1 and the fixed value 3 in field 2.
        sendRemote(new Pb().msg(10, new Pb().varint(1, keycode).varint(2, 3).bytes()).bytes());
    }
    /** Types a short string as key presses; characters without a key are skipped. */
    public void type(String s) {
        // Lowercases first, so 'C' becomes 'c' and maps to 29 + 2 = 31; the digit '5' maps to 7 +
        // 5 = 12.
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            int k = -1;
            if (c >= 'a' && c <= 'z') k = 29 + (c - 'a');   // KEYCODE_A..Z
            else if (c >= '0' && c <= '9') k = 7 + (c - '0');
            else if (c == ' ') k = 62;      // SPACE
            else if (c == '.') k = 56;      // PERIOD
            else if (c == ',') k = 55;      // COMMA
            else if (c == '-') k = 69;      // MINUS
            else if (c == '@') k = 77;      // AT
            else if (c == '/') k = 76;      // SLASH
            // k stays -1 for characters without a mapping, so they are skipped; key() drops
            // everything while disconnected.
            if (k > 0) key(k);
        }
    }
    /** Open a URL or deep link on the TV in one step. */
    public void openLink(String url) {
        if (!connected) return;
        // The URL travels as a string in field 1 of a field 90 message.
        sendRemote(new Pb().msg(90, new Pb().str(1, url).bytes()).bytes());
    }

    // ── Pairing ─────────────────────────────────────────────────────────────────────────────
    /** Starts pairing with a TV. Once the TV displays its code, ask is called so the user can type it. */
    public void pair(Tv t, CodeAsk ask) {
        // The note and listeners update at once; the network exchange runs on io.
        pairingTv = t; note = "Asking " + t.name + " for a code…"; changed();
        io.execute(() -> startPairing(t, ask));
    }

    private void startPairing(Tv t, CodeAsk ask) {
        try {
            // Drops any earlier pairing socket so only one pairing is open.
            closePair();
            javax.net.ssl.SSLSocket s = open(t.host, PAIR_PORT);
            pairSock = s; pairOut = s.getOutputStream(); pairIn = new DataInputStream(s.getInputStream());

            // 1. PairingRequest: who we are.
            // Field 10 carries it, field 2 = "OK" status.
            send(pairOut, outer(10, new Pb().str(1, "atvremote").str(2, Build.MODEL).bytes()));
            // Each step waits for the TV's reply, and expect throws on a non-200 status or a
            // missing field, which ends in failPair.
            expect(11);
            // 2. Options: code is 6 hexadecimal characters.
            byte[] enc = new Pb().varint(1, 3).varint(2, 6).bytes();   // 3 = hexadecimal, length 6
            // Options message: the encoding in field 1 and the value 1 in field 3; the TV answers
            // in field 20.
            send(pairOut, outer(20, new Pb().msg(1, enc).varint(3, 1).bytes()));
            expect(20);
            // 3. Configuration.
            send(pairOut, outer(30, new Pb().msg(1, enc).varint(2, 1).bytes()));
            expect(31);
            note = "Type the code shown on the TV";
            changed();
            // The socket stays open; submitCode continues on it once the user enters the code.
            main.post(() -> ask.ask(t));
        } catch (Exception e) {
            failPair("Couldn't pair with " + t.name + ": " + why(e));
        }
    }

    /** The user typed the code. Its first byte is checked against the hash here, so a mistyped code
     *  is caught before anything is sent to the TV. */
    public void submitCode(String code, Runnable onDone) {
        // The TV is captured now, so a later cancel or new pairing does not change which TV this
        // code is for.
        final Tv t = pairingTv; final String entered = code.trim().toUpperCase(Locale.ROOT);
        io.execute(() -> {
            try {
                if (t == null || pairSock == null) throw new IOException("start the pairing again");
                // Exactly six characters from 0-9 and A-F after trimming and uppercasing; for
                // example " a1b2c3" becomes "A1B2C3".
                if (!entered.matches("[0-9A-F]{6}")) throw new IOException("the code has 6 characters (0-9, A-F)");
                // The secret hashes both public keys and the rest of the code.
                java.security.cert.Certificate[] ours = pairSock.getSession().getLocalCertificates();
                java.security.cert.Certificate[] theirs = pairSock.getSession().getPeerCertificates();
                // The first certificate in each chain carries the key that is hashed; both keys
                // are cast to RSA.
                java.security.interfaces.RSAPublicKey cl = (java.security.interfaces.RSAPublicKey) ours[0].getPublicKey();
                java.security.interfaces.RSAPublicKey sv = (java.security.interfaces.RSAPublicKey) theirs[0].getPublicKey();
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                // Hashed in this order: our modulus and exponent, the TV's modulus and exponent,
                // then the bytes of the last four hex characters.
                d.update(unsigned(cl.getModulus())); d.update(unsigned(cl.getPublicExponent()));
                d.update(unsigned(sv.getModulus())); d.update(unsigned(sv.getPublicExponent()));
                d.update(hex(entered.substring(2)));
                byte[] secret = d.digest();
                // For "A1B2C3", the bytes 0xB2 0xC3 are hashed and the first digest byte must
                // equal 0xA1; otherwise nothing is sent.
                if ((secret[0] & 0xff) != Integer.parseInt(entered.substring(0, 2), 16))
                    throw new IOException("that code doesn't match the TV");
                // The whole 32-byte digest goes in field 1 of message 40, and the TV must reply in
                // field 41.
                send(pairOut, outer(40, new Pb().bytes(1, secret).bytes()));
                expect(41);
                // Remember it, forget the socket, and connect for real.
                Prefs.put(ctx, "atv.paired." + t.host, "1"); Prefs.put(ctx, "atv.host", t.host); Prefs.put(ctx, "atv.name", t.name);
                // Stores the TV's encoded public key; open() accepts only this key on the remote
                // port from now on.
                Prefs.put(ctx, "atv.key." + t.host, Base64.encodeToString(sv.getEncoded(), Base64.NO_WRAP));
                closePair(); pairingTv = null; note = "";
                main.post(onDone);
                // Called on io, so openConnection is queued behind this task and starts after it
                // returns.
                connect(t);
            } catch (Exception e) {
                failPair("Pairing didn't finish: " + why(e));
            }
        });
    }

    /**
     * Any pairing failure closes the socket and clears the pairing, so the user must start again.
     */
    private void failPair(String msg) { closePair(); pairingTv = null; note = msg; changed(); }

    /**
     * A host counts as paired only when its flag is "1"; an unknown host defaults to "0".
     */
    public static boolean paired(Context c, String host) { return "1".equals(Prefs.get(c, "atv.paired." + host, "0")); }

    /** The last TV we connected to, if it is still paired. */
    public Tv last() {
        // Built from the saved host and name, with "TV" when no name was stored.
        String host = Prefs.get(ctx, "atv.host", "");
        if (!host.isEmpty() && paired(ctx, host)) return new Tv(Prefs.get(ctx, "atv.name", "TV"), host);
        return null;
    }

    // ── mTLS plumbing ───────────────────────────────────────────────────────────────────────
    private static final String ALIAS = "syncwave-atvremote";

    /** Create (once) the Android-Keystore keypair + self-signed cert we present as the client. */
    private void makeKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The private key lives in the Android Keystore; the keystore also makes the self-signed
        // certificate.
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        long now = System.currentTimeMillis();
        // Validity runs from one day ago to 7300 days ahead (86400000 ms per day), and the serial
        // number is the creation time in ms.
        g.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA1,
                        KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            .setCertificateSubject(new X500Principal("CN=atvremote/SyncWave"))
            .setCertificateSerialNumber(java.math.BigInteger.valueOf(now))
            .setCertificateNotBefore(new Date(now - 86400000L))
            .setCertificateNotAfter(new Date(now + 86400000L * 7300L))
            .build());
        g.generateKeyPair();
    }

    private javax.net.ssl.SSLSocket open(String host, int port) throws IOException, InvalidAlgorithmParameterException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // Loads the keystore and creates the key pair the first time, so every connection presents
        // the same certificate.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (!ks.containsAlias(ALIAS)) makeKey();
        final java.security.PrivateKey key = (java.security.PrivateKey) ks.getKey(ALIAS, null);
        final X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
        // A pinned key applies only to the remote port; pairing connects with an empty pin.
        final String pinned = port == REMOTE_PORT ? Prefs.get(ctx, "atv.key." + host, "") : "";
        // Present our cert; while pairing accept whatever certificate the TV shows (the pairing code
        // covers the TV's key), after that only the key the TV showed when it was paired.
        KeyManager km = new X509ExtendedKeyManager() {
            // Always offers the one keystore alias, whatever key types or issuers the server asks
            // for.
            @Override public String chooseClientAlias(String[] t, java.security.Principal[] i, Socket s) { return ALIAS; }
            @Override public String chooseServerAlias(String t, java.security.Principal[] i, Socket s) { return null; }
            @Override public String chooseEngineClientAlias(String[] t, java.security.Principal[] i, SSLEngine e) { return ALIAS; }
            @Override public X509Certificate[] getCertificateChain(String a) { return new X509Certificate[]{cert}; }
            @Override public String[] getClientAliases(String t, java.security.Principal[] i) { return new String[]{ALIAS}; }
            @Override public String[] getServerAliases(String t, java.security.Principal[] i) { return null; }
            @Override public java.security.PrivateKey getPrivateKey(String a) { return key; }
        };
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            // With an empty pin any server certificate passes; otherwise the leaf's Base64 public
            // key must equal the stored one.
            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                if (!pinned.isEmpty() && !pinned.equals(Base64.encodeToString(c[0].getPublicKey().getEncoded(), Base64.NO_WRAP)))
                    throw new CertificateException("not the paired TV");
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(new KeyManager[]{km}, new TrustManager[]{tm}, null);
        // The socket is created unconnected so connect can take a 5 s timeout.
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ssl.getSocketFactory().createSocket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(0);                         // the reader blocks for as long as the link is up
            s.startHandshake();
        } catch (IOException | RuntimeException e) {
            // Closes the half-open socket before passing on the error.
            try { s.close(); } catch (IOException ignored) {}
            throw e;
        }
        return s;
    }

    // ── Wire helpers ────────────────────────────────────────────────────────────────────────
    private void sendRemote(byte[] msg) {
        // Takes the stream as it is now; if the link has gone the message is dropped, and write
        // errors are ignored.
        OutputStream o = remoteOut;
        if (o == null) return;
        writer.execute(() -> { try { send(o, msg); } catch (Exception ignored) {} });
    }
    private static void send(OutputStream o, byte[] msg) throws IOException {
        // Frames the message as a varint length followed by its bytes and writes both at once,
        // e.g. a 150-byte body gets the prefix 0x96 0x01.
        ByteArrayOutputStream b = new ByteArrayOutputStream(); Pb.writeVarint(b, msg.length); b.write(msg);
        o.write(b.toByteArray()); o.flush();
    }
    private static byte[] read(DataInputStream in) throws IOException {
        long len = 0; int shift = 0;
        // Reads the varint length seven bits at a time until a byte without the high bit; 0x96
        // 0x01 gives 22 + 1·128 = 150.
        while (true) { int c = in.readUnsignedByte(); len |= (long) (c & 0x7f) << shift; if ((c & 0x80) == 0) break; shift += 7; }
        // Lengths over 64 KiB are refused before the buffer is allocated.
        if (len > 65536) throw new IOException("message too long");
        byte[] b = new byte[(int) len]; in.readFully(b); return b;
    }
    /** Wrap a message in the envelope the pairing server expects: protocol 2, status OK, then the field. */
    private static byte[] outer(int field, byte[] body) {
        // Field 1 = 2 and field 2 = 200 come before the body field.
        return new Pb().varint(1, 2).varint(2, 200).msg(field, body).bytes();
    }
    /** Read one pairing reply and insist it's a success and the field we asked for. */
    private void expect(int field) throws IOException {
        // A missing status is read as 0 and so fails the 200 check.
        Map<Integer, List<Object>> m = Pb.parse(read(pairIn));
        // The reply status must be 200; anything else means the TV said no.
        long status = Pb.num(m, 2, 0);
        if (status != 200) throw new IOException("the TV said " + status);
        if (!m.containsKey(field)) throw new IOException("unexpected answer");
    }
    private static byte[] unsigned(java.math.BigInteger b) {
        // Drops the leading zero sign bytes from BigInteger's two's-complement form but keeps at
        // least one byte; a 2048-bit modulus comes out as 257 bytes and is cut to 256.
        byte[] a = b.toByteArray(); int off = 0; while (off < a.length - 1 && a[off] == 0) off++;
        return java.util.Arrays.copyOfRange(a, off, a.length);
    }
    private static byte[] hex(String s) {
        // Each pair of characters becomes one byte, so "B2C3" gives 0xB2 0xC3; the length is
        // expected to be even.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
    private static String why(Exception e) { String m = e.getMessage(); return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m; }

    // ── Relays the dispatchers call ─────────────────────────────────────────────────────────
    static void closePairFor(AtvRemote r) { r.closePair(); }
    static void disconnectFor(AtvRemote r) { r.disconnectNow(); }
    /**
     * Unlike changed(), this calls listeners on the calling thread without posting to the main
     * thread.
     */
    static void fireChanged(AtvRemote r) { for (Listener l : new ArrayList<>(r.listeners)) l.changed(); }
    static void sendBytesQuietly(OutputStream o, byte[] msg) { try { send(o, msg); } catch (Exception ignored) {} }
    /**
     * Runs the connection on the calling thread and skips connect's guards and its connecting
     * flag.
     */
    static void connectTo(AtvRemote r, Tv t) { r.openConnection(t); }
    static void askForCode(CodeAsk ask, Tv t) { ask.ask(t); }
    /**
     * Sets the pairing TV first, since submitCode reads it when choosing the TV.
     */
    static void submitCodeFor(AtvRemote r, Tv t, String code, Runnable onDone) { r.pairingTv = t; r.submitCode(code, onDone); }
    static void readLoopFor(AtvRemote r, SSLSocket s, DataInputStream in) { r.readLoop(s, in); }
    static void pairWith(AtvRemote r, Tv t, CodeAsk ask) { r.startPairing(t, ask); }

    // ── A just-big-enough protobuf ──────────────────────────────────────────────────────────
    /** Minimal Protocol Buffers over the field shapes the remote protocol actually uses:
     *  varints (wire 0), length-delimited bytes/strings/messages (wire 2), and fixed 32/64-bit
     *  values (wire 5/1) which the parser must skip rather than choke on. */
    public static final class Pb {
        /**
         * Fields are appended in call order; bytes() returns everything written so far.
         */
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        /**
         * The tag is the field number shifted left three bits with the wire type in the low bits,
         * e.g. field 1 varint gives 8 and field 10 bytes gives 82.
         */
        public Pb varint(int field, long v) { writeVarint(b, ((long) field << 3) | 0); writeVarint(b, v); return this; }
        public Pb bytes(int field, byte[] v) { writeVarint(b, ((long) field << 3) | 2); writeVarint(b, v.length); b.write(v, 0, v.length); return this; }
        public Pb msg(int field, byte[] v) { return bytes(field, v); }
        /**
         * Strings are encoded as UTF-8 length-delimited fields.
         */
        public Pb str(int field, String s) { return bytes(field, s.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
        public byte[] bytes() { return b.toByteArray(); }

        public static void writeVarint(ByteArrayOutputStream o, long v) {
            // Writes seven bits per byte, low bits first, setting the high bit while more follow:
            // 300 gives 0xAC 0x02; the unsigned shift makes negative values end after ten bytes.
            while ((v & ~0x7fL) != 0) { o.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
            o.write((int) v);
        }
        /**
         * Returns the first value of the field when it is a varint, otherwise the default.
         */
        public static long num(Map<Integer, List<Object>> m, int field, long dflt) {
            List<Object> l = m.get(field);
            return (l == null || l.isEmpty() || !(l.get(0) instanceof Long)) ? dflt : (Long) l.get(0);
        }
        /** field number → values (Long for varint, byte[] for length-delimited). */
        public static Map<Integer, List<Object>> parse(byte[] data) throws IOException {
            Map<Integer, List<Object>> out = new HashMap<>();
            // A one-element array acts as a cursor that readVarint advances.
            int[] pos = {0};
            while (pos[0] < data.length) {
                long key = readVarint(data, pos);
                // 0x52 splits into field 10 and wire type 2.
                int field = (int) (key >>> 3), wire = (int) (key & 7);
                Object v;
                // Varints become Long, length-delimited fields become a bounds-checked byte[]
                // copy, fixed 32/64-bit values are skipped and recorded as 0L, and any other wire
                // type fails.
                if (wire == 0) v = readVarint(data, pos);
                else if (wire == 2) { int n = (int) readVarint(data, pos); if (n < 0 || pos[0] + n > data.length) throw new IOException("bad message"); v = Arrays.copyOfRange(data, pos[0], pos[0] + n); pos[0] += n; }
                else if (wire == 5) { pos[0] += 4; v = 0L; }
                else if (wire == 1) { pos[0] += 8; v = 0L; }
                else throw new IOException("bad message");
                // Repeated fields keep every value in order of arrival.
                List<Object> values = out.get(field);
                if (values == null) { values = new ArrayList<>(); out.put(field, values); }
                values.add(v);
            }
            return out;
        }
        private static long readVarint(byte[] data, int[] pos) throws IOException {
            long v = 0; int sh = 0;
            // Throws instead of reading past the end when a varint is cut short.
            while (true) { if (pos[0] >= data.length) throw new IOException("bad message"); int c = data[pos[0]++] & 0xff; v |= (long) (c & 0x7f) << sh; if ((c & 0x80) == 0) break; sh += 7; }
            return v;
        }
    }
}
