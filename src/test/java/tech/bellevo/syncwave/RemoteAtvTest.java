package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.atvremote.AndroidTvStandIn;

/** The Android TV Wi-Fi remote pairs with the stand-in TV using its 6-hex code and sends a key. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAtvTest {
    private AndroidTvStandIn tv;

    @Before public void setUp() throws Exception {
        // The JVM has no Android Keystore; this test-only provider keeps the client key in memory.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new TestKeystore());
        // A fresh TV for each test; tearDown closes it, and the test swaps in another one midway.
        tv = new AndroidTvStandIn();
    }
    @After public void tearDown() { tv.close(); }

    @Test public void pairsWithTheCodeAndSendsAKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        AtvRemote r = AtvRemote.get(c);
        AtvRemote.Tv t = new AtvRemote.Tv("Stand-in TV", "127.0.0.1");
        // The pair callback fills this slot with the TV once the remote wants the code, which
        // signals that tv.code() can be read.
        AtvRemote.Tv[] asked = new AtvRemote.Tv[1];
        r.pair(t, x -> asked[0] = x);
        waitFor(() -> asked[0] != null);
        assertNotNull(tv.code());

        // A wrong code is caught before anything reaches the TV; the pairing must then start again.
        int first = Integer.parseInt(tv.code().substring(0, 2), 16);
        r.submitCode(String.format("%02X", (first + 1) & 0xff) + tv.code().substring(2), () -> {});
        waitFor(() -> r.note().contains("doesn't match"));
        assertFalse(tv.paired());

        asked[0] = null;
        r.pair(t, x -> asked[0] = x);
        waitFor(() -> asked[0] != null);
        boolean[] done = {false};
        // The code is sent in lower case, so a match must ignore case; done runs once the code is
        // accepted.
        r.submitCode(tv.code().toLowerCase(), () -> done[0] = true);
        waitFor(() -> done[0] && r.connected());
        // AtvRemote.paired reads the pairing stored for that address, which the later connect
        // relies on.
        assertTrue(tv.paired() && AtvRemote.paired(c, "127.0.0.1"));
        r.key(3);
        waitFor(() -> tv.keys().contains(3));
        // Exactly one key arrives: code 3, sent once.
        assertEquals(Collections.singletonList(3), tv.keys());
        r.disconnect();
        waitFor(() -> !r.connected());

        // Another device answering at the paired TV's address, with a key of its own, gets no link.
        tv.close();
        // The new instance answers at the same address but with its own key, not the one the phone
        // paired with.
        tv = new AndroidTvStandIn();
        r.connect(t);
        // connecting() turning false marks the end of the attempt, whatever its outcome.
        waitFor(() -> !r.connecting());
        assertFalse(r.connected());
        r.key(3);
        // With no link, the key is not delivered, so the new TV records none.
        assertTrue(tv.keys().isEmpty());
    }

    /**
     * Checks ok in a loop, idling the main looper and sleeping 20 ms each round; after 20000 ms it
     * fails with an AssertionError, and an interrupt also fails it.
     */
    private static void waitFor(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Test-only "AndroidKeyStore": RSA key pairs from a KeyGenParameterSpec, kept with a self-signed certificate. */
    static final class TestKeystore extends Provider {
        /**
         * Static, so every Provider, Gen and Store instance shares one alias map; each entry is
         * {PrivateKey, Certificate}, and every access locks the map.
         */
        static final Map<String, Object[]> entries = new HashMap<>();
        TestKeystore() {
            super("AndroidKeyStore", "1.0", "test keystore");
            // newInstance is overridden to build the spi directly instead of loading the class by
            // name.
            putService(new Service(this, "KeyPairGenerator", "RSA", Gen.class.getName(), null, null) {
                @Override public Object newInstance(Object p) { return new Gen(); }
            });
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override public Object newInstance(Object p) { return new Store(); }
            });
        }
    }
    /**
     * Only initialize with a KeyGenParameterSpec works: the size-only form throws, and any other
     * spec type fails the cast.
     */
    static final class Gen extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override public void initialize(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override public void initialize(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        /**
         * Makes the pair with the JDK's SunRsaSign provider at the spec's key size, wraps it in a
         * certificate from the spec's subject, serial and validity dates, and stores the private
         * key and certificate under the spec's alias before returning; any failure becomes an
         * IllegalStateException.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(spec.getKeySize());
                KeyPair kp = g.generateKeyPair();
                Certificate cert = AndroidTvStandIn.selfSigned(kp, spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                    spec.getCertificateNotBefore(), spec.getCertificateNotAfter());
                synchronized (TestKeystore.entries) { TestKeystore.entries.put(spec.getKeystoreAlias(), new Object[]{kp.getPrivate(), cert}); }
                return kp;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
    /**
     * Reads the shared map; writing entries is unsupported, deleting removes the alias, and load
     * and store do nothing, so entries live only in memory.
     */
    static final class Store extends KeyStoreSpi {
        private static Object[] at(String a) { synchronized (TestKeystore.entries) { return TestKeystore.entries.get(a); } }
        @Override public Key engineGetKey(String a, char[] p) { Object[] e = at(a); return e == null ? null : (Key) e[0]; }
        @Override public Certificate[] engineGetCertificateChain(String a) { Object[] e = at(a); return e == null ? null : new Certificate[]{(Certificate) e[1]}; }
        @Override public Certificate engineGetCertificate(String a) { Object[] e = at(a); return e == null ? null : (Certificate) e[1]; }
        /**
         * No creation time is kept, so the current time is returned.
         */
        @Override public Date engineGetCreationDate(String a) { return new Date(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { synchronized (TestKeystore.entries) { TestKeystore.entries.remove(a); } }
        @Override public Enumeration<String> engineAliases() { synchronized (TestKeystore.entries) { return Collections.enumeration(new java.util.ArrayList<>(TestKeystore.entries.keySet())); } }
        @Override public boolean engineContainsAlias(String a) { return at(a) != null; }
        @Override public int engineSize() { synchronized (TestKeystore.entries) { return TestKeystore.entries.size(); } }
        /**
         * Every stored alias counts as a key entry, and none as a certificate-only entry.
         */
        @Override public boolean engineIsKeyEntry(String a) { return at(a) != null; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] p) {}
        @Override public void engineLoad(InputStream i, char[] p) {}
    }
}
