/*
 * One listener serves both LAN discovery callbacks, because LanUdp.Found and LanBeacon.Found share
 * the onRoom(String, String, String) signature. The kind code decides which TvHomeActivity handler
 * receives a found room.
 */
package tech.bellevo.syncwave;

/** LAN room-found listener that forwards to one of TvHomeActivity's handlers, chosen by kind. */
public final class TvHomeFoundDispatch implements LanUdp.Found, LanBeacon.Found {
    public final TvHomeActivity activity;

    public final int kind;

    public TvHomeFoundDispatch(TvHomeActivity tvHomeActivity, int i) {
        this.kind = i;
        this.activity = tvHomeActivity;
    }

    @Override // tech.bellevo.syncwave.LanBeacon.Found, tech.bellevo.syncwave.LanUdp.Found
    public final void onRoom(String str, String str2, String str3) {
        // Kind 0 goes to postRoomFound and any other value to addLanRoom. The three strings are
        // forwarded untouched and in order.
        switch (this.kind) {
            case 0:
                TvHomeActivity.postRoomFound(this.activity, str, str2, str3);
                break;
            default:
                TvHomeActivity.addLanRoom(this.activity, str, str2, str3);
                break;
        }
    }
}
