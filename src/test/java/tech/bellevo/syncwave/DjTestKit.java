package tech.bellevo.syncwave;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/** Helpers shared by the DJ tests: an offline room and generated audio. */
final class DjTestKit {
    private DjTestKit() { }

    /** Makes an offline room on this phone's LocalHub, opens it and waits until this device is its host. */
    static RoomSession openRoom(Context ctx, String name) throws Exception {
        JSONObject room = LocalHub.get(ctx).createRoom(name, true);
        String id = room.getString("id");
        Prefs.setRoomServer(ctx, id, LocalHub.loopbackUrl());
        Prefs.setAdminToken(ctx, id, room.getString("adminToken"));
        RoomSession s = RoomSession.open(ctx, id);
        RoomTestKit.waitFor(() -> s.isAdmin);
        return s;
    }

    /** Eight seconds of a kick-like click on every beat at the given tempo, 16-bit mono 22050 Hz WAV. */
    static File clicks(Context ctx, String name, double bpm) throws IOException {
        int rate = 22050, n = rate * 8;
        short[] pcm = new short[n];
        int beat = (int) Math.round(60.0 / bpm * rate);
        for (int at = 0; at < n; at += beat) {
            for (int i = 0; i < 2000 && at + i < n; i++) {
                double env = Math.exp(-i / 400.0);
                pcm[at + i] = (short) (Math.sin(2 * Math.PI * (60 + 80 * env) * i / rate) * 20000 * env);
            }
        }
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (short s : pcm) b.putShort(s);
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
        return f;
    }
}
