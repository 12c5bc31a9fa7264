/*
 * Renders the visualizer views and cover art into bitmaps under Robolectric's native graphics,
 * then checks pixel brightness where a test tone should and should not show. Each test starts its
 * own backend and a local HttpServer, which returns a solid ART picture for /art.png and a solid
 * LOGO picture for any other path. tearDown closes the current RoomSession, stops both servers and
 * resets app state with CoreKit.freshStart. play feeds a tone into the PlayerHolder's
 * ChannelRouter, draw lays a view out at a fixed size, and find and saver locate views in the
 * window.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Visualizers (classic styles, presets, the picker sheet, the TV saver) and cover art. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerVisualsTest {
    /**
     * Both colours are fully opaque, so a pixel read back from a decoded PNG can equal the
     * constant exactly.
     */
    private static final int ART = 0xFF2080E0, LOGO = 0xFFE04020;
    private Backend backend;
    private Context ctx;
    private HttpServer web;
    private String base;

    @Before public void setUp() throws Exception {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        // Both pictures are 600 x 400 PNGs filled with one colour, encoded once and served from
        // memory.
        byte[] art = png(ART), logo = png(LOGO);
        // A web server on this machine with two pictures.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            // Any path other than /art.png gets the logo, so /logo.png needs no route of its own.
            byte[] body = ex.getRequestURI().getPath().equals("/art.png") ? art : logo;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        web.start();
        // Port 0 made the server bind a free port, and base carries that port to the URLs the app
        // is given.
        base = "http://sw-backend.test:" + web.getAddress().getPort();
    }

    @After public void tearDown() throws Exception {
        // A session left open by a test is closed before the backend it talks to stops.
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        backend.stop();
        web.stop(0);
        CoreKit.freshStart();
    }

    @Test public void classicBarsFollowTheMusicThroughTheRouter() {
        VisualizerView v = new VisualizerView(ctx);
        // As the panel sets it for an audio track this phone plays, with the "bars" style.
        v.set(true, "bars", 200, true, true);
        // An 8 kHz tone should light only a high bar.
        play(8000);
        Bitmap b = draw(v, 640, 200);
        // 64 bars on a log scale from 30 Hz: 8 kHz is bar 56 (x ~ 565), 80 Hz is bar 10 (x ~ 105).
        assertTrue(bright(b.getPixel(565, 100)));
        assertFalse(bright(b.getPixel(105, 100)));
    }

    @Test public void presetDrawsTheSpectrumItsFeedReads() {
        VizPresetView v = new VizPresetView(ctx);
        v.setStyle(7);   // "Gradient Spectrum": 58 filled bars
        // The quiet frame is drawn before any input, as a baseline that must be dark at the
        // checked pixel.
        Bitmap quiet = draw(v, 580, 200);
        play(8000);
        Bitmap loud = draw(v, 580, 200);
        // The feed's 128 bands run over FFT bins; 8 kHz lands under bar 30 (x ~ 305).
        assertFalse(bright(quiet.getPixel(305, 100)));
        assertTrue(bright(loud.getPixel(305, 100)));
        // x 55 falls in a low bar, which an 8 kHz tone leaves dark.
        assertFalse(bright(loud.getPixel(55, 100)));
    }

    @Test public void hostPicksAPresetInTheSheetForTheWholeRoom() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "one");
        RoomActivity a = PlayerKit.open(ctx, id, 1);
        View root = a.getWindow().getDecorView();
        // The visualizer button is found by the start of its content description, and a long press
        // on it opens the picker sheet.
        find(root, View.class, x -> x.getContentDescription() != null
                && x.getContentDescription().toString().startsWith("Visualizer")).performLongClick();
        // Idling the main looper lets the dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Shown expanded and fixed: the sheet's own view was found.
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        assertFalse(behavior.isDraggable());

        View win = sheet.getWindow().getDecorView();
        // Typing "gradient" filters the list. The wait passes once the match shows and Bars is
        // gone.
        CoreKit.edit(win, "Search visualizers").setText("gradient");
        waitFor(() -> CoreKit.text(win, "Gradient Spectrum") != null && CoreKit.text(win, "Bars") == null);
        CoreKit.click(win, "Gradient Spectrum");
        // Choosing a preset closes the sheet at once.
        assertFalse(sheet.isShowing());
        // A separate client reads the room from the server to confirm the pick reached it as viz
        // "dj:7". A failed fetch counts as "not yet" and the wait continues.
        Api api = new Api(Prefs.server(ctx), Prefs.deviceId(ctx), "Check");
        waitFor(() -> {
            try { return "dj:7".equals(api.get("/rooms/" + id).getJSONObject("playback").optString("viz")); }
            catch (Exception e) { return false; }
        });
        // Locally, the visible preset view must show style 7, and the choice must be stored under
        // player.lastViz.
        VizPresetView shown = find(root, VizPresetView.class, x -> x.getVisibility() == View.VISIBLE);
        assertEquals(7, shown.getStyle());
        assertEquals("dj:7", Prefs.get(ctx, "player.lastViz", ""));
    }

    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @Test public void tvSaverShowsTheRoomPresetWhenIdleAndKeysBrowseOrLeave() throws Exception {
        // The qualifiers above give a landscape television screen. The leanback feature is
        // switched on before freshStart, so the app starts as on a TV.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        CoreKit.freshStart();
        // The room is hosted from a phone (here: through the API); a TV always joins as a listener.
        String id = PlayerKit.hostRoom(ctx, backend, "one");
        Api host = new Api(Prefs.server(ctx), Prefs.deviceId(ctx), "Host");
        host.setAdminToken(Prefs.adminToken(ctx, id));
        // The host sets repeat to all and switches the room's view to visualizer dj:12 before the
        // TV joins.
        host.post("/rooms/" + id + "/control", new JSONObject().put("op", "repeat").put("mode", "all"));
        host.post("/rooms/" + id + "/control", new JSONObject().put("op", "view").put("view", "viz").put("viz", "dj:12"));
        RoomActivity a = PlayerKit.launch(ctx, id);
        // The wait tolerates a null session and a null playback object while the room state is
        // still loading.
        waitFor(() -> a.s != null && "dj:12".equals(a.s.playback() == null ? null : a.s.playback().optString("viz")) && !a.s.isPaused());
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The saver is a direct child of the decor view and is absent until idle time has passed.
        assertNull(saver(decor));
        // 30 s without input while music plays.
        for (int i = 0; i < 32 && saver(decor) == null; i++) {
            // Each pass moves the main looper's clock on by one second, and the short sleep lets
            // background threads run. The loop stops as soon as the saver shows, and 32 passes
            // cover the 30 s threshold.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        // The saver opens on the room's preset: 12, from dj:12.
        assertEquals(12, saver(decor).getStyle());
        // DPAD_RIGHT is consumed and steps to the next style, 13.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(13, saver(decor).getStyle());
        // DPAD_CENTER is consumed as well and closes the saver.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        waitFor(() -> saver(decor) == null);
    }

    @Test public void coverShowsTheTrackThumbnail() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "one");
        RoomActivity a = PlayerKit.open(ctx, id, 1);
        // The full song URL is built from the first queued track's path on the backend. The same
        // audio is then added again with a title, an image and mode now.
        String song = backend.url() + a.s.queue().getJSONObject(0).getJSONObject("track").getString("url");
        a.s.api.post(a.s.path("/tracks"), new JSONObject().put("url", song).put("title", "Sunrise")
                .put("image", base + "/art.png").put("mode", "now"));
        waitFor(() -> a.s.track() != null && "Sunrise".equals(a.s.track().title));
        CoverView cover = find(a.getWindow().getDecorView(), CoverView.class, x -> true);
        // The generated art shows first; the fetched picture replaces it.
        waitFor(() -> draw(cover, 120, 120).getPixel(60, 60) == ART);
        // The cached thumbnail is large enough to read pixel (300, 200), the centre of the 600 x
        // 400 picture.
        assertEquals(ART, CoverArt.cachedThumb(base + "/art.png").getPixel(300, 200));
    }

    @Test public void thumbsShowsALogoCappedAt256Pixels() {
        ImageView logo = new ImageView(ctx);
        Thumbs.load(logo, base + "/logo.png");
        waitFor(() -> logo.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // 600 x 400 decoded at half size, then scaled to 256 on its long side.
        assertEquals(256, b.getWidth());
        assertEquals(171, b.getHeight());
        assertEquals(LOGO, b.getPixel(128, 85));
    }

    /** Sends half a second of a loud stereo tone through the live deck's router, as the player does. */
    private void play(double hz) {
        // The router comes from the PlayerHolder for this context; the visualizer tests expect the
        // views to draw what passes through it.
        ChannelRouter r = PlayerHolder.get(ctx).router;
        try {
            // Configured as 48 kHz stereo 16-bit PCM before any input; an unhandled format fails
            // the test.
            r.configure(new AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT));
        } catch (AudioProcessor.UnhandledAudioFormatException e) { throw new AssertionError(e); }
        // flush drops anything left from an earlier call before new input is queued.
        r.flush();
        // 24000 frames at 48 kHz is half a second. Each frame holds two 2-byte samples, hence 4
        // bytes per frame, in the platform's native byte order.
        ByteBuffer b = ByteBuffer.allocateDirect(24000 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 24000; i++) {
            // An amplitude of 16000 out of a 32767 maximum, with the same sample written to left
            // and right.
            short s = (short) (16000 * Math.sin(2 * Math.PI * hz * i / 48000));
            b.putShort(s).putShort(s);
        }
        b.flip();
        r.queueInput(b);
    }

    private static Bitmap draw(View v, int w, int h) {
        // Measuring and laying out at exactly w x h before draw gives onDraw that size without any
        // window.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * A pixel counts as bright when R + G + B exceeds 200 out of a possible 765.
     */
    private static boolean bright(int c) { return Color.red(c) + Color.green(c) + Color.blue(c) > 200; }

    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static VizPresetView saver(ViewGroup decor) {
        // Only the decor's direct children are searched, because the saver is added at that level.
        for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof VizPresetView) return (VizPresetView) decor.getChildAt(i);
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type, Predicate<T> ok) {
        // Depth-first, this returns the first view of the type that passes ok, or null if none
        // does.
        if (type.isInstance(v) && ok.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, ok);
            if (t != null) return t;
        }
        return null;
    }
}
