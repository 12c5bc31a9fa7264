/*
 * Sends a view click to one of sixteen handlers across several activities and views, chosen by the
 * kind code fixed at construction. The target and arg values are stored untyped and cast only when
 * the click arrives, so whoever builds the listener must pair each kind with the matching types,
 * or the cast throws ClassCastException on the tap. Every handler except kinds 4 and 5 also
 * receives the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final  class ArgClickListener implements View.OnClickListener {
    /**
     * kind selects the handler. target is the receiver or first argument and arg is the payload;
     * all three stay the same for the listener's lifetime.
     */
    public final int kind; public final Object target; public final Object arg;
    public ArgClickListener(Object target, Object arg, int kind) { this.kind = kind; this.target = target; this.arg = arg; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: ((MainActivity)target).openFeature((org.json.JSONObject)arg, v); break;
            case 1: ((MainActivity)target).openRoomTap((String)arg, v); break;
            case 2: ((MainActivity)target).saveServer((EditText)arg, v); break;
            case 3: ((MainActivity)target).askSinglePerm((String[])arg, v); break;
            case 4: ((RoomActivity)target).navTap((String)arg); break;
            case 5: ((RoomActivity)target).joinWithName((EditText)arg); break;
            case 6: SamplePackActivity.toggleBundleHelp((LinearLayout)target, (TextView)arg, v); break;
            case 7: SamplePackActivity.showLibraryTest((SamplePackActivity)target, (String)arg, v); break;
            case 8: SamplePackActivity.buyLibraryPack((SamplePackActivity)target, (org.json.JSONObject)arg, v); break;
            case 9: ((ShareActivity)target).dismissSheet((com.google.android.material.bottomsheet.BottomSheetDialog)arg, v); break;
            case 10: SpeakerMapView.onDeviceTapped((SpeakerMapView.OnDevice)target, (org.json.JSONObject)arg, v); break;
            case 11: StoreActivity.onOfferOpened((StoreActivity)target, (String)arg, v); break;
            case 12: TvHomeActivity.resumeRoomSession((TvHomeActivity)target, (RoomSession)arg, v); break;
            case 13: TvHomeActivity.runOnlineJoin((TvHomeActivity)target, (String)arg, v); break;
            case 14: TvHomeActivity.openWebFeature((TvHomeActivity)target, (org.json.JSONObject)arg, v); break;
            // Any kind outside 0 to 14 lands here, not only 15, and the target is then cast to
            // TvPlaylistsActivity.
            default: TvPlaylistsActivity.onAddClick((TvPlaylistsActivity)target, (EditText)arg, v); break;
        }
    }
}
