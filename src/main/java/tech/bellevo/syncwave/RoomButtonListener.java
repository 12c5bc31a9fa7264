package tech.bellevo.syncwave;

import android.view.View;

// Click listener for an indexed RoomActivity button; kind picks the handler.
public final class RoomButtonListener implements View.OnClickListener {
    public final int kind;
    public final RoomActivity activity;
    public final int index;
    public RoomButtonListener(RoomActivity a, int i, int kind) { this.kind = kind; this.activity = a; this.index = i; }
    @Override
    public void onClick(View v) {
        // These handlers take index first and activity last, unlike the other routers. Any kind
        // above 2 runs onIndexSelect.
        switch (kind) {
            case 0: RoomActivity.onIndexTap(index, v, activity); break;
            case 1: RoomActivity.onIndexPress(index, v, activity); break;
            case 2: RoomActivity.onIndexPick(index, v, activity); break;
            default: RoomActivity.onIndexSelect(index, v, activity); break;
        }
    }
}
