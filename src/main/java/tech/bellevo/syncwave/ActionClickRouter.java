/*
 * Routes one click to one of fifteen static or instance handlers chosen by kind, passing the three
 * stored objects and the clicked view. The objects are kept as Object and cast only inside
 * onClick, so a constructor call with a pairing that does not match the chosen case compiles but
 * throws ClassCastException at click time. Kinds 0 through 13 each have their own case, and any
 * other value, including negatives, goes to the TvHomeActivity default. Everything is final, so
 * one instance always forwards the same arguments.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ActionClickRouter implements View.OnClickListener {
    /**
     * Picks the branch in onClick; it cannot change after construction.
     */
    public final int kind;
    /**
     * Holds whatever each case casts first, from a switch widget to a whole activity.
     */
    public final Object owner;
    public final Object first;
    public final Object second;

    public ActionClickRouter(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The Consumer is cast raw, so its element type is not checked here and a wrong
                // one only fails inside the handler.
                DjActivity.onPadSwitchKey((DjViews.Switch) owner, (TextView) first, (Consumer) second, view);
                break;
            case 1:
                DjActivity.onPadHelpChoice((Modal) owner, (Modal.Picked) first, (Modal.Choice) second, view);
                break;
            case 2:
                DjActivity.invokeSkinCard((DjActivity) owner, (Modal) first, (DjSkin.Pack) second, view);
                break;
            case 3:
                DjActivity.Deck.onPadSoundListClick((DjActivity.Deck) owner, (DjSampler.CustomPack) first, (Runnable) second, view);
                break;
            case 4:
                DjActivity.Deck.onBeatPatternClick((DjActivity.Deck) owner, (String) first, (BeatLearner.Pattern) second, view);
                break;
            case 5:
                // This case passes second before first, which matches the parameter order of
                // onBeatTextTap; the three-argument constructor below builds exactly this kind.
                DjActivity.Deck.onBeatTextTap((DjActivity.Deck) owner, (int[]) second, (TextView) first, view);
                break;
            case 6:
                Menus.savePlaylist((Menus) owner, (EditText) first, (Spinner) second, view);
                break;
            case 7:
                RecentSearches.Rows.removeRecent((Context) owner, (String) first, (Runnable[]) second, view);
                break;
            case 8:
                RemoteActivity.callRbAppTile0((RemoteActivity) owner, (BtRemote) first, (String) second, view);
                break;
            case 9:
                SongPicker.onPickerTap((SongPicker) owner, (String) first, (String) second, view);
                break;
            case 10:
                Subs.applyOrbit((Subs) owner, (SeekBar) first, (SeekBar) second, view);
                break;
            case 11:
                DjActivity.onShowSessionDetail((DjActivity) owner, (String) first, (String) second, view);
                break;
            case 12:
                ((MainActivity) owner).joinNearbyRoom((String) first, (String) second, view);
                break;
            case 13:
                RemoteActivity.recentRowClick((RemoteActivity) owner, (JSONObject) first, (String) second, view);
                break;
            default:
                // Reached for kind 14 and for every value outside 0 to 13, so a mistyped kind
                // lands here and usually fails on the TvHomeActivity cast.
                TvHomeActivity.runJoinLocalRoom((TvHomeActivity) owner, (String) first, (String) second, view);
                break;
        }
    }

    /**
     * This shortcut fixes kind to 5 and takes the array and text view in the order onBeatTextTap
     * reads them, which saves the caller from swapping first and second by hand.
     */
    public ActionClickRouter(DjActivity.Deck owner, int[] second, TextView first) {
        this.kind = 5;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }
}
