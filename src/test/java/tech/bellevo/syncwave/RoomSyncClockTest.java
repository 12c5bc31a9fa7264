package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SyncClock's rules on given pong samples (backend-api §5). */
public class RoomSyncClockTest {
    /** One pong of a server 1000 ms ahead, with the given round trip and server hold time. */
    private static void pong(SyncClock c, double c0, double rtt, double offset) {
        double s1 = c0 + rtt / 2 + offset;
        c.onPong(c0, s1, s1 + 5, c0 + rtt + 5);
    }

    @Test public void sampleGivesRttWithoutHoldTimeAndMidpointOffset() {
        SyncClock c = new SyncClock();
        c.beginLock();
        c.onPong(0, 1050, 1060, 40);
        assertEquals(30, c.rtt, 1e-9);
        assertEquals(1035, c.offset(), 1e-9);
    }

    @Test public void negativeRoundTripIsRejected() {
        SyncClock c = new SyncClock();
        c.beginLock();
        c.onPong(100, 0, 500, 110);
        assertEquals(0, c.sampleCount());
    }

    @Test public void readyOnlyAfterALockInWindow() throws Exception {
        SyncClock c = new SyncClock();
        c.beginLock();
        for (int i = 0; i < 6; i++) pong(c, i * 100, 20, 1000);
        // Six steady samples in well under MIN_LOCK_MS: still locking, audio stays muted.
        assertFalse(c.ready);
        assertTrue(c.locking());
        Thread.sleep(SyncClock.MIN_LOCK_MS + 50);
        pong(c, 700, 20, 1000);
        assertTrue(c.ready);
        assertEquals(1000, c.offset(), 1e-6);
    }

    @Test public void slowPongsAreDroppedAndOutliersNeedARun() throws Exception {
        SyncClock c = new SyncClock();
        c.beginLock();
        for (int i = 0; i < 6; i++) pong(c, i * 100, 20, 1000);
        Thread.sleep(SyncClock.MIN_LOCK_MS + 50);
        pong(c, 700, 20, 1000);
        int held = c.sampleCount();
        // Over 3.5 x the best round trip: not a sample at all.
        pong(c, 800, 80, 1000);
        assertEquals(held, c.sampleCount());
        // A sample 300 ms off is held back; the offset stays.
        pong(c, 900, 20, 1300);
        assertEquals(1000, c.offset(), 1e-6);
        pong(c, 1000, 20, 1300);
        assertEquals(1000, c.offset(), 1e-6);
        // The third in a row replaces the history: the clock jumps.
        pong(c, 1100, 20, 1300);
        assertEquals(1300, c.offset(), 1e-6);
    }
}
