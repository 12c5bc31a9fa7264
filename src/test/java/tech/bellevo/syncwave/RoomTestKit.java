package tech.bellevo.syncwave;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubs.backend.Backend;

/** Helpers shared by the room tests. */
final class RoomTestKit {
    private RoomTestKit() { }

    /** Runs the main looper (its clock kept in step with real time) until done, at most 20 s. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static TextView findText(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    /** Two seconds of a quiet 440 Hz tone, 16-bit mono 22050 Hz WAV. */
    static byte[] wav() {
        int rate = 22050, n = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 3000));
        return b.array();
    }

    /** A fresh file holding wav(), opened for reading, as a content provider hands out a song. */
    static ParcelFileDescriptor wavFile() throws FileNotFoundException {
        try {
            File f = File.createTempFile("song", ".wav");
            Files.write(f.toPath(), wav());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
    }

    /** The backend stand-in for one test; after it, the room session it left open is closed and the stand-in stops. */
    static final class Served extends ExternalResource {
        Backend backend;

        @Override protected void before() { backend = Backend.start(0); }

        @Override protected void after() {
            RoomSession s = RoomSession.current();
            if (s != null) s.close();
            backend.stop();
        }
    }
}
