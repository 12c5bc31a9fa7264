/*
 * Drives MainActivity's QR join path without a camera. The private scanner launcher is read by
 * reflection and handed to QrJoin.launch, and the scan intent that starts is checked. A scan
 * result is then fed back through the ShadowActivity, and the test expects a RoomActivity for the
 * scanned room code, with the room's server stored in Prefs.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.google.zxing.client.android.Intents;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** QR join: the scanner's result (what the camera would read) opens the room it names. */
@RunWith(RobolectricTestRunner.class)
public class QrJoinTest {
    @Test @SuppressWarnings("unchecked")
    public void scannedRoomLinkOpensTheRoom() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // scanner is private, so reflection is the way to reach the launcher MainActivity
        // registered.
        Field f = MainActivity.class.getDeclaredField("scanner");
        f.setAccessible(true);
        QrJoin.launch((ActivityResultLauncher) f.get(a));
        ShadowActivity sa = shadowOf(a);
        Intent scan = sa.peekNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));

        sa.receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "http://hub.lan:8787/room.html?r=ABC123"));
        Intent next = sa.getNextStartedActivity();
        // Intents are skipped until one names RoomActivity; an intent without a component, such as
        // an action-only one, is skipped through the null check instead of failing.
        while (next != null && !RoomActivity.class.getName().equals(String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName())))
            next = sa.getNextStartedActivity();
        assertNotNull(next);
        assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("abc123", next.getStringExtra("room"));
        assertEquals("http://hub.lan:8787/", Prefs.roomServer(RuntimeEnvironment.getApplication(), "abc123"));
    }
}
