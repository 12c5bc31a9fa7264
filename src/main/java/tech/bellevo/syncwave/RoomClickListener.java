package tech.bellevo.syncwave;

import android.view.View;

/** {@code View.OnClickListener} for {@link RoomActivity} that delegates
 * to one static click handler, chosen by {@code kind}. */
public final class RoomClickListener implements View.OnClickListener {
    public final int kind;
    public final RoomActivity activity;

    public RoomClickListener(RoomActivity activity, int kind) { this.activity = activity; this.kind = kind; }

    /**
     * Kinds 0 to 10 map one-to-one to handlers. Any value above 10 or below 0 opens the menu, so a
     * new handler needs its own case ahead of default.
     */
    @Override public void onClick(View v) {
        switch (kind) {
            case 0: RoomActivity.onBackClick(activity, v); return;
            case 1: RoomActivity.onShareClick(activity, v); return;
            case 2: RoomActivity.onPlayClick(activity, v); return;
            case 3: RoomActivity.onPauseClick(activity, v); return;
            case 4: RoomActivity.onSkipClick(activity, v); return;
            case 5: RoomActivity.onQueueClick(activity, v); return;
            case 6: RoomActivity.onLibraryClick(activity, v); return;
            case 7: RoomActivity.onSettingsClick(activity, v); return;
            case 8: RoomActivity.onLeaveClick(activity, v); return;
            case 9: RoomActivity.onMembersClick(activity, v); return;
            case 10: RoomActivity.onSyncClick(activity, v); return;
            default: RoomActivity.onMenuClick(activity, v); return;
        }
    }
}
