/*
 * Runs two TLS accept loops, each on its own daemon thread, and handles every connection on
 * another daemon thread. pair() and remote() share the volatile code and paired fields and the key
 * and link lists, which are changed under the instance lock and copied out by keys() and links().
 * Both ports frame each message as a varint length followed by a protobuf message, read by read()
 * and parse() and written by send() and Pb.
 */
package stubs.atvremote;

// Stands in for an Android TV's Wi-Fi remote service (a third-party device): the pairing server on
// TCP 6467 and the remote server on TCP 6466, both TLS on 127.0.0.1 with a self-signed key made at
// start. It answers AtvRemote's pairing messages, makes the 6-hex code it would show on screen,
// and records the key codes and links the phone sends.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public final class AndroidTvStandIn implements AutoCloseable {
    public static final int PAIR_PORT = 6467, REMOTE_PORT = 6466;

    private final KeyPair keys;
    private final SSLServerSocket pairServer, remoteServer;
    private volatile String code;
    private volatile boolean paired;
    private final List<Integer> keyCodes = new ArrayList<>();
    private final List<String> links = new ArrayList<>();

    public AndroidTvStandIn() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048);
        keys = g.generateKeyPair();
        X509Certificate cert = selfSigned(keys, new X500Principal("CN=Stand-in TV"), BigInteger.ONE,
            new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365));
        KeyStore ks = KeyStore.getInstance("PKCS12"); ks.load(null);
        ks.setKeyEntry("tv", keys.getPrivate(), new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{any}, null);
        pairServer = listen(ssl, PAIR_PORT);
        remoteServer = listen(ssl, REMOTE_PORT);
        accept(pairServer, true);
        accept(remoteServer, false);
    }

    /** The code the TV shows on screen while a phone pairs, or null. */
    public String code() { return code; }
    public boolean paired() { return paired; }
    public synchronized List<Integer> keys() { return new ArrayList<>(keyCodes); }
    public synchronized List<String> links() { return new ArrayList<>(links); }

    private static SSLServerSocket listen(SSLContext ssl, int port) throws IOException {
        SSLServerSocket s = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        s.setReuseAddress(true);
        // This binds to the loopback address only, so only the same machine can connect; a TV
        // listens on its network address.
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        s.setNeedClientAuth(true);
        return s;
    }

    private void accept(SSLServerSocket server, boolean pairing) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket s = (SSLSocket) server.accept();
                    Thread h = new Thread(() -> { try { if (pairing) pair(s); else remote(s); } catch (Exception ignored) {} finally { try { s.close(); } catch (IOException ignored) {} } });
                    h.setDaemon(true); h.start();
                } catch (IOException e) { return; }
            }
        }, "atv-standin-" + server.getLocalPort());
        t.setDaemon(true); t.start();
    }

    // Pairing: request (10) → 11, options (20) → 20, configuration (30) → 31 and a code on screen,
    // secret (40) → 41 when it matches.
    private void pair(SSLSocket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream();
        s.startHandshake();
        RSAPublicKey client = (RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey();
        RSAPublicKey server = (RSAPublicKey) keys.getPublic();
        byte[] expected = null;
        while (true) {
            Map<Integer, List<Object>> m = parse(read(in));
            if (m.containsKey(10)) send(out, outer(200, 11, new byte[0]));
            else if (m.containsKey(20)) send(out, outer(200, 20, (byte[]) m.get(20).get(0)));
            else if (m.containsKey(30)) {
                byte[] tail = new byte[2]; new SecureRandom().nextBytes(tail);
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                d.update(unsigned(client.getModulus())); d.update(unsigned(client.getPublicExponent()));
                d.update(unsigned(server.getModulus())); d.update(unsigned(server.getPublicExponent()));
                d.update(tail);
                expected = d.digest();
                code = String.format(Locale.ROOT, "%02X%02X%02X", expected[0] & 0xff, tail[0] & 0xff, tail[1] & 0xff);
                send(out, outer(200, 31, new byte[0]));
            } else if (m.containsKey(40)) {
                byte[] secret = (byte[]) parse((byte[]) m.get(40).get(0)).get(1).get(0);
                boolean ok = expected != null && Arrays.equals(secret, expected);
                send(out, ok ? outer(200, 41, new byte[0]) : outer(400, 41, new byte[0]));
                paired = ok; code = null;
                return;
            } else send(out, outer(400, 0, new byte[0]));
        }
    }

    // Remote: configure (1), the phone answers; set active (2), the phone answers; then key presses
    // (10) and links (90) are recorded.
    private void remote(SSLSocket s) throws Exception {
        // This port accepts any client certificate and records keys whether or not that phone
        // paired, because paired is never checked here; a TV serves only a phone it has paired
        // with.
        DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream();
        s.startHandshake();
        send(out, new Pb().msg(1, new Pb().varint(1, 622).bytes()).bytes());
        while (true) {
            Map<Integer, List<Object>> m = parse(read(in));
            if (m.containsKey(1)) send(out, new Pb().msg(2, new Pb().varint(1, 622).bytes()).bytes());
            if (m.containsKey(10)) {
                Object k = parse((byte[]) m.get(10).get(0)).get(1).get(0);
                synchronized (this) { keyCodes.add(((Long) k).intValue()); }
            }
            if (m.containsKey(90)) {
                byte[] u = (byte[]) parse((byte[]) m.get(90).get(0)).get(1).get(0);
                synchronized (this) { links.add(new String(u, java.nio.charset.StandardCharsets.UTF_8)); }
            }
        }
    }

    @Override public void close() {
        try { pairServer.close(); } catch (IOException ignored) {}
        try { remoteServer.close(); } catch (IOException ignored) {}
    }

    // ── Wire: varint length + protobuf ──────────────────────────────────────────────────────
    private static byte[] outer(int status, int field, byte[] body) {
        Pb p = new Pb().varint(1, 2).varint(2, status);
        return (field > 0 ? p.msg(field, body) : p).bytes();
    }
    private static void send(OutputStream o, byte[] msg) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); Pb.writeVarint(b, msg.length); b.write(msg);
        synchronized (o) { o.write(b.toByteArray()); o.flush(); }
    }
    private static byte[] read(DataInputStream in) throws IOException {
        long len = 0; int shift = 0;
        while (true) { int c = in.readUnsignedByte(); len |= (long) (c & 0x7f) << shift; if ((c & 0x80) == 0) break; shift += 7; }
        byte[] b = new byte[(int) len]; in.readFully(b); return b;
    }
    private static Map<Integer, List<Object>> parse(byte[] data) throws IOException {
        Map<Integer, List<Object>> out = new HashMap<>();
        int[] pos = {0};
        while (pos[0] < data.length) {
            long key = varint(data, pos); int wire = (int) (key & 7); Object v;
            if (wire == 0) v = varint(data, pos);
            else if (wire == 2) { int n = (int) varint(data, pos); v = Arrays.copyOfRange(data, pos[0], pos[0] + n); pos[0] += n; }
            else throw new IOException("bad message");
            out.computeIfAbsent((int) (key >>> 3), k -> new ArrayList<>()).add(v);
        }
        return out;
    }
    private static long varint(byte[] d, int[] pos) {
        long v = 0; int sh = 0;
        while (true) { int c = d[pos[0]++] & 0xff; v |= (long) (c & 0x7f) << sh; if ((c & 0x80) == 0) return v; sh += 7; }
    }
    private static byte[] unsigned(BigInteger b) {
        byte[] a = b.toByteArray(); int off = 0; while (off < a.length - 1 && a[off] == 0) off++;
        return Arrays.copyOfRange(a, off, a.length);
    }
    private static final class Pb {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Pb varint(int field, long v) { writeVarint(b, (long) field << 3); writeVarint(b, v); return this; }
        Pb msg(int field, byte[] v) { writeVarint(b, ((long) field << 3) | 2); writeVarint(b, v.length); b.write(v, 0, v.length); return this; }
        byte[] bytes() { return b.toByteArray(); }
        static void writeVarint(ByteArrayOutputStream o, long v) {
            while ((v & ~0x7fL) != 0) { o.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
            o.write((int) v);
        }
    }

    // ── A self-signed X.509 v3 certificate (SHA256withRSA), DER-encoded by hand ────────────
    public static X509Certificate selfSigned(KeyPair kp, X500Principal name, BigInteger serial, Date from, Date to) throws Exception {
        byte[] alg = der(0x30, cat(der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}), new byte[]{0x05, 0x00}));
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] validity = der(0x30, cat(der(0x18, f.format(from).getBytes()), der(0x18, f.format(to).getBytes())));
        byte[] tbs = der(0x30, cat(der(0xa0, der(0x02, new byte[]{2})), der(0x02, serial.toByteArray()), alg,
            name.getEncoded(), validity, name.getEncoded(), kp.getPublic().getEncoded()));
        Signature sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        sig.initSign(kp.getPrivate()); sig.update(tbs);
        byte[] s = sig.sign();
        byte[] bits = new byte[s.length + 1]; System.arraycopy(s, 0, bits, 1, s.length);
        byte[] certDer = der(0x30, cat(tbs, alg, der(0x03, bits)));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(certDer));
    }
    private static byte[] der(int tag, byte[] body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); o.write(tag);
        int n = body.length;
        if (n < 128) o.write(n);
        else if (n < 256) { o.write(0x81); o.write(n); }
        else if (n < 65536) { o.write(0x82); o.write(n >> 8); o.write(n); }
        else { o.write(0x83); o.write(n >> 16); o.write(n >> 8); o.write(n); }
        o.write(body, 0, n); return o.toByteArray();
    }
    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
