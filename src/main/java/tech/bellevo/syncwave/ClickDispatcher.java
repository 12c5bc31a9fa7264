/*
 * Turns one listener class into many different click actions: the constructor stores an int kind
 * plus two untyped objects, and each tap picks a static or instance handler by kind. The handler
 * gets both objects, cast to the types it takes, plus the tapped view. All three fields are final,
 * so a listener keeps the same action for its whole life.
 */
package tech.bellevo.syncwave;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Click listener that routes to one of many handlers by kind; target and
 *  arg are cast to the types that handler takes. */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Kinds 0 to 28 each have their own branch. Any other value, including a negative one, falls
     * through to the default branch instead of being rejected.
     */
    public final int kind;
    /**
     * Typed as Object so one class can serve every pairing. What it holds depends on kind: for
     * kinds 2 and 9 it is a Runnable or a switch rather than the owning screen.
     */
    public final Object target;
    /**
     * Casts happen only inside onClick. A target or arg of the wrong type for its kind is accepted
     * at construction and throws ClassCastException on the first tap.
     */
    public final Object arg;

    /**
     * The parameter order is target, arg, kind, so a call site reads as the two payload objects
     * followed by the selector.
     */
    public ClickDispatcher(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        // Each branch returns straight after its handler, so exactly one handler runs per click.
        // Kinds 14 and 18 call an instance method on target; every other kind passes target to a
        // static method.
        switch (kind) {
            case 0:
                AddMenu.openResultArchive((AddMenu) target, (JSONObject) arg, view);
                return;
            case 1:
                AddMenu.requestPhoneSong((AddMenu) target, (MusicLibrary.Song) arg, view);
                return;
            case 2:
                DjActivity.settingsToggleTap((Runnable) target, (DjViews.Switch) arg, view);
                return;
            case 3:
                DjActivity.Deck.onPadSoundRowTap((DjActivity.Deck) target, (Runnable) arg, view);
                return;
            case 4:
                DjActivity.Deck.onBeatPreviewClick((SampleEditor.Preview) target, (DeckPatternSupplier) arg, view);
                return;
            case 5:
                DjActivity.Deck.onSampleEditorPreview((SampleEditor.Preview) target, (SampleEditor.Edit) arg, view);
                return;
            case 6:
                DjActivity.Deck.openSamplePackClick((DjActivity.Deck) target, (Modal) arg, view);
                return;
            case 7:
                DjActivity.Deck.onDeckActivityClick((DjActivity.Deck) target, (DjActivity) arg, view);
                return;
            case 8:
                DjActivity.QuickCard.setStripText((DjActivity.QuickCard) target, (String) arg, view);
                return;
            case 9:
                DjActivity.QuickCard.toggleClick((DjViews.Switch) target, (Consumer) arg, view);
                return;
            case 10:
                DjActivity.QuickCard.actionClick((DjActivity.QuickCard) target, (Runnable) arg, view);
                return;
            case 11:
                DjLibraryPane.openQuickLink((DjLibraryPane) target, (String[]) arg, view);
                return;
            case 12:
                LibraryPane.onSourceChip((LibraryPane) target, (String) arg, view);
                return;
            case 13:
                LibraryPane.onByChip((LibraryPane) target, (MusicLibrary.By) arg, view);
                return;
            case 14:
                ((MainActivity) target).mailDeveloper((Developer.Info) arg, view);
                return;
            case 15:
                Menus.renameSession((Menus) target, (EditText) arg, view);
                return;
            case 16:
                Menus.openContact((Menus) target, (Developer.Info) arg, view);
                return;
            case 17:
                // Both objects here are plain views: target is cast to LinearLayout and arg to
                // View, with no owning screen passed.
                Menus.toggleToolsPanel((LinearLayout) target, (View) arg, view);
                return;
            case 18:
                ((Modal) target).onButtonClicked((Runnable) arg, view);
                return;
            case 19:
                RemoteActivity.fillWifiClickTwo((RemoteActivity) target, (AtvRemote) arg, view);
                return;
            case 20:
                RemoteActivity.runFillNearby((BtRemote) target, (BluetoothDevice) arg, view);
                return;
            case 21:
                RemoteActivity.ChannelAdapter.onItemClick((RemoteActivity.ChannelAdapter) target, (JSONObject) arg, view);
                return;
            case 22:
                SongPicker.Adapter.onHolderClick((SongPicker.Adapter) target, (SongPicker.Holder) arg, view);
                return;
            case 23:
                Subs.blendNext((Subs) target, (RoomSession) arg, view);
                return;
            case 24:
                Subs.postLayout((Subs) target, (Map.Entry) arg, view);
                return;
            case 25:
                Subs.setSleepTimer((Subs) target, (String[]) arg, view);
                return;
            case 26:
                TvActivity.forwardSettingsChannelClick((TvActivity) target, (IptvStore.Channel) arg, view);
                return;
            case 27:
                TvActivity.onBannerClick((TvActivity) target, (Catalog.Banner) arg, view);
                return;
            case 28:
                VizPicker.Tile.onTileClick((VizPicker.Tile) target, (VizPicker.Item) arg, view);
                return;
            default:
                // Any kind outside 0 to 28 lands here, so target must be a TextView and arg a
                // String.
                DjActivity.cardHeadStatic((TextView) target, (String) arg, view);
                return;
        }
    }
}
