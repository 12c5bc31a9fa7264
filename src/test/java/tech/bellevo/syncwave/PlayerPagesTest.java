/*
 * Tests the room pages that render generated content: the hotspot credentials, the share link's QR
 * code, the speaker map and the handling of a guest's request. `HotspotWifi` shadows `WifiManager`
 * so that asking for a local-only hotspot at once reports a started reservation with a fixed
 * network. The helpers walk the view tree depth-first. `scan` finds the large image on a page and
 * decodes it with ZXing, so the payload the code encoded is checked rather than its pixels.
 * `tearDown` stops `Hotspot` so no hotspot carries into the next test.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** Room pages: hotspot, share, speakers and requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPagesTest.HotspotWifi.class)
public class PlayerPagesTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Application ctx;

    /** The phone's Wi-Fi grants a local-only hotspot with a fixed network. */
    @Implements(WifiManager.class)
    public static class HotspotWifi extends ShadowWifiManager {
        /**
         * Robolectric injects the `WifiManager` being shadowed; the reservation constructor needs
         * it.
         */
        @RealObject WifiManager real;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback cb, Handler h) {
            SoftApConfiguration c = new SoftApConfiguration.Builder().setSsid("Den;1")
                    .setPassphrase("pa:ss1234", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            // The reservation's constructor is not public, so it is built by reflection;
            // `onStarted` is called straight away on the caller's thread and the handler is not
            // used.
            cb.onStarted(ReflectionHelpers.callConstructor(WifiManager.LocalOnlyHotspotReservation.class,
                    from(WifiManager.class, real), from(SoftApConfiguration.class, c)));
        }
    }

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        Hotspot.stop();
    }

    /**
     * Pre-order: a parent is added before its children, so "first" means highest and earliest in
     * the tree.
     */
    private static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), out);
    }

    private static List<View> all(View v) { List<View> out = new ArrayList<>(); all(v, out); return out; }

    /**
     * `get()` throws `NoSuchElementException` when no view of the type exists, which fails the
     * test.
     */
    private static View first(View page, Class<?> type) { return all(page).stream().filter(type::isInstance).findFirst().get(); }

    /** The page's QR code, read back. */
    private static String scan(View page) throws Exception {
        // Only bitmaps at least 500 pixels wide count as the QR code, so small icons are skipped;
        // the first such image found is decoded.
        for (View v : all(page)) if (v instanceof ImageView iv && iv.getDrawable() instanceof BitmapDrawable b && b.getBitmap().getWidth() >= 500) {
            Bitmap m = b.getBitmap();
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            // Copies the ARGB pixels row by row with stride w, the layout `RGBLuminanceSource`
            // expects.
            m.getPixels(px, 0, w, 0, 0, w, h);
            // `decode` throws when it finds no code, which fails the test with ZXing's exception.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        }
        // Reached only when the page holds no image that wide.
        throw new AssertionError("no QR code");
    }

    @Test public void hotspotPageShowsTheNetworkToJoin() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        // The permission `Hotspot` asks for must be granted before `startHotspot`, or the shadow
        // is never reached.
        shadowOf(ctx).grantPermissions(Hotspot.permission());
        a.openMenu("hotspot");
        a.menus.startHotspot();
        // The shadow reports the start synchronously, but the page may rebuild later, hence the
        // wait.
        waitFor(Hotspot::on);
        View page = a.menus.body("hotspot");
        StringBuilder t = new StringBuilder();
        // Each text view adds its text plus a newline, so the SSID's line must be followed
        // directly by the password line.
        for (View v : all(page)) if (v instanceof TextView tv) t.append(tv.getText()).append('\n');
        assertTrue(t.toString().contains("Den;1\nPassword: pa:ss1234"));
        // Per the Wi-Fi QR format, ';' and ':' in values are escaped with a backslash, and
        // WPA2-PSK is written as T:WPA.
        assertEquals("WIFI:T:WPA;S:Den\\;1;P:pa\\:ss1234;;", scan(page));
    }

    @Test public void sharePageCodesTheRoomLink() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend);
        String link = scan(PlayerKit.open(ctx, id, 0).menus.body("share"));
        // Only the scheme and the path end are checked, since the host comes from the backend's
        // URL; the link is the failure message.
        assertTrue(link, link.startsWith("http") && link.endsWith("room.html?r=" + id));
    }

    @Test public void speakersMapFollowsTheLayoutChosen() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        // Map children counted under the starting layout; the comment below gives it as 2.0.
        int before = map(a).getChildCount();
        // Tile 4 of the layout sheet is 5.1: four channels more than 2.0.
        ((ViewGroup) first(a.subs.body("layout", null), android.widget.GridLayout.class)).getChildAt(3).performClick();
        waitFor(() -> "5.1".equals(a.s.layout()));
        // The map gains one child per added channel.
        assertEquals(before + 4, map(a).getChildCount());
    }

    private static SpeakerMapView map(RoomActivity a) {
        return (SpeakerMapView) first(a.menus.body("speakers"), SpeakerMapView.class);
    }

    @Test public void hostQueuesAGuestRequestNext() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "a");
        RoomActivity a = PlayerKit.open(ctx, id, 1);
        byte[] wav = RoomTestKit.wav();
        // A second client with its own device id uploads with "suggest=1", which makes the song a
        // request rather than a queue entry.
        new Api(backend.url(), "guest-2", "Guest").upload(id, new ByteArrayInputStream(wav), wav.length, "tune.wav", "suggest=1");
        waitFor(() -> a.s.suggestions().length() == 1);
        // The request is approved with "next" placement, by the id the server gave it.
        a.menus.sug(a.s.suggestions().optJSONObject(0).optInt("id"), "approve", "next");
        waitFor(() -> a.s.queue().length() == 2);
        assertTrue(a.s.queue().toString().contains("tune"));
        // The request stays listed, now marked approved.
        assertEquals("approved", a.s.suggestions().optJSONObject(0).optString("status"));
    }
}
