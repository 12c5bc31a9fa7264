/*
 * Tests BtRemote with BluetoothHidDevice replaced by ShadowHid. ShadowHid accepts the app
 * registration and the connection at once, and records each report as its report id, a colon and
 * hex bytes. setUp links BtRemote to a device address while it reports no connection. On the way
 * it checks that a key sent before linking produces no report, then clears the recorded list so
 * each test sees only its own reports; report 1 carries the 8-byte keyboard data and report 2 the
 * 2-byte consumer data.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Bluetooth remote: BtRemote as a HID keyboard + consumer control, read from the reports it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteBtTest.ShadowHid.class)
public class RemoteBtTest {
    /** Stands in for the TV on the HID link: accepts the app and the connection, records each report. */
    @Implements(BluetoothHidDevice.class)
    public static class ShadowHid {
        /**
         * Static, so the test reads it without the shadow instance; setUp clears it.
         */
        static final List<String> sent = new ArrayList<>();
        private BluetoothHidDevice.Callback cb;
        private Executor ex;

        /**
         * Empty, so building the proxy by reflection needs no real Bluetooth service.
         */
        @Implementation protected void __constructor__(Context c, BluetoothAdapter a) {}

        @Implementation protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings in,
                BluetoothHidDeviceAppQosSettings out, Executor e, BluetoothHidDevice.Callback c) {
            cb = c; ex = e;
            // Reports the app as registered through the caller's executor, not inline.
            e.execute(() -> c.onAppStatusChanged(null, true));
            return true;
        }

        @Implementation protected boolean unregisterApp() { return true; }

        @Implementation protected boolean connect(BluetoothDevice d) {
            // Connects at once using the callback and executor saved by registerApp, so
            // registerApp must run first.
            ex.execute(() -> cb.onConnectionStateChanged(d, BluetoothProfile.STATE_CONNECTED));
            return true;
        }

        @Implementation protected boolean sendReport(BluetoothDevice d, int id, byte[] data) {
            StringBuilder s = new StringBuilder(id + ":");
            // Masking with 0xff keeps each byte to two hex digits; for example -1 becomes ff.
            for (byte b : data) s.append(String.format("%02x", b & 0xff));
            sent.add(s.toString());
            return true;
        }
    }

    private Context ctx;
    private BtRemote bt;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        bt = BtRemote.get(ctx);
        // Runs only while BtRemote reports no connection, so a remote connected in an earlier test
        // is reused.
        if (!bt.connected()) {
            BluetoothAdapter adapter = bt.adapter();
            BluetoothHidDevice hid = ReflectionHelpers.callConstructor(BluetoothHidDevice.class,
                    ClassParameter.from(Context.class, ctx), ClassParameter.from(BluetoothAdapter.class, adapter));
            // Makes the shadow adapter hand this proxy to anyone asking for the HID_DEVICE
            // profile.
            shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, hid);
            // Keys go nowhere while no TV is linked.
            assertFalse(bt.linked());
            bt.key(40);
            assertTrue(ShadowHid.sent.isEmpty());

            bt.start();
            // Runs tasks queued on the main looper, so callbacks posted there are handled before
            // the next step.
            shadowOf(Looper.getMainLooper()).idle();
            bt.connect(adapter.getRemoteDevice("00:11:22:33:44:55"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bt.connected() && bt.linked());
            // The connected address is saved under btremote.last.
            assertEquals("00:11:22:33:44:55", Prefs.get(ctx, "btremote.last", ""));
        }
        ShadowHid.sent.clear();
    }

    @Test public void sendsAPressAndAReleaseForEachKey() {
        bt.key(40);        // Enter (OK) on the keyboard page
        bt.consumer(233);  // Volume + on the consumer page
        // Key 40 is 0x28 in the third byte of the keyboard report, followed by an all-zero
        // release; consumer 233 is 0xe9 sent low byte first, followed by 0000.
        assertArrayEquals(new String[]{"1:0000280000000000", "1:0000000000000000", "2:e900", "2:0000"},
                ShadowHid.sent.toArray(new String[0]));
    }

    @Test public void typesTextWithShiftWhereNeeded() {
        // Each character gives a press and a release; capital H and ! set the modifier byte to 02
        // with the usages of h and 1.
        bt.type("Hi 5!");
        assertArrayEquals(new String[]{
                "1:02000b0000000000", "1:0000000000000000",   // H: shift + h
                "1:00000c0000000000", "1:0000000000000000",   // i
                "1:00002c0000000000", "1:0000000000000000",   // space
                "1:0000220000000000", "1:0000000000000000",   // 5
                "1:02001e0000000000", "1:0000000000000000"},  // !: shift + 1
                ShadowHid.sent.toArray(new String[0]));
    }
}
