package tech.bellevo.syncwave;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.backend.Backend;

/** Helpers for the Sample Maker and store tests: a clean sampler, store calls awaited, test audio. */
final class SampleKit {
    private SampleKit() {}

    /** Points the app at the backend, signed out, with the sampler rescanned from empty storage. */
    static void fresh(Context ctx, Backend backend) throws Exception {
        CoreKit.freshStart();
        Prefs.setServer(ctx, backend.url());
        Prefs.put(ctx, "auth.token", "");
        Api.setAuthToken(null);
        DjSampler.reloadCustoms(ctx);
    }

    /** Runs a store call and waits for its main-thread answer: {result, error}. */
    static <T> Object[] await(Consumer<SampleLibrary.Done<T>> call) {
        Object[] out = new Object[3];
        call.accept((result, error) -> { out[0] = result; out[1] = error; out[2] = Boolean.TRUE; });
        CoreKit.waitFor(() -> out[2] != null);
        return out;
    }

    static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("id").equals(id)) return items.optJSONObject(i);
        throw new AssertionError("not listed: " + id);
    }

    static JSONObject pack(Context ctx, String id) {
        return find((JSONArray) SampleKit.<JSONArray>await(d -> SampleLibrary.list(ctx, d))[0], id);
    }

    /** Signs a new account up through Account, as the account screen does. */
    static void signUp(Context ctx, Backend backend, String email) {
        boolean[] sent = {false}, in = {false};
        Account.signup(ctx, "Tess", email, "", "secret-pass", v -> sent[0] = true);
        CoreKit.waitFor(() -> sent[0]);
        Account.verifySignup(ctx, email, backend.lastCode(email), v -> in[0] = true);
        CoreKit.waitFor(() -> in[0]);
    }

    /** A mono 16-bit 44.1 kHz WAV of a tone that pulses on each beat at the given tempo. */
    static File wav(File dir, String name, double hz, double seconds, int bpm) throws Exception {
        int n = (int) (44100 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        double beat = 60.0 / bpm;
        for (int i = 0; i < n; i++) {
            double t = i / 44100.0, env = Math.exp(-12 * (t % beat));
            b.putShort((short) (20000 * env * Math.sin(2 * Math.PI * hz * t)));
        }
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
        return f;
    }
}
