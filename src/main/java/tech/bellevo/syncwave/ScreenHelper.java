/*
 * Holds one static call that stops a RoomActivity from turning the screen on when it is shown.
 */
package tech.bellevo.syncwave;

public abstract class ScreenHelper {
    public static void disableTurnScreenOn(RoomActivity a) { a.setTurnScreenOn(false); }
}
