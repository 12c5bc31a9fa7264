/*
 * Bundles a call with four arguments into one Runnable class, so menus, decks, library panes,
 * remote and TV screens and sample-pack code can each hand a task to anything that runs a Runnable
 * without needing a separate class. The general constructor takes the four captures in order plus
 * a kind. The second constructor fixes kind 14 and takes that case's types directly. In run, kind
 * selects exactly one branch, which casts each Object back to the type that branch expects and
 * forwards it.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

/* Runnable holding four untyped captures; kind picks the target and decides
   how the captures are cast. */
public final class GenericDispatchRunnable implements Runnable {

    /**
     * Selects the branch in run. Values 0 to 25 match explicit cases, and any other value, not
     * only 26, runs TvHomeActivity.runMdnsRoom.
     */
    public final int kind;

    /**
     * The four captures are stored untyped, and their real types depend on kind; a non-null value
     * of the wrong type only shows up when run casts it, as a ClassCastException.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    /**
     * Callers must pair the captures with the kind whose branch casts them correctly. Nothing here
     * checks that pairing, and null captures pass every cast unchanged.
     */
    public GenericDispatchRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // For kind 9, first must be a LanUdp.Found followed by three strings, and run calls onRoom
        // on that object rather than a static helper. Kinds 22 and 23 do the same with
        // MainActivity and RadarActivity.
        switch (kind) {
            case 0:
                AddMenu.showArchiveFiles((AddMenu) first, (JSONObject) second, (JSONObject) third, (ArrayList) fourth);
                return;
            case 1:
                AddMenu.markUploadFailed((AddMenu) first, (String[]) second, (Exception) third, (String) fourth);
                return;
            case 2:
                AtvRemote.submitCodeFor((AtvRemote) first, (AtvRemote.Tv) second, (String) third, (Runnable) fourth);
                return;
            case 3:
                AudioDownloads.downloadUrl((AudioDownloads.Item) first, (String) second, (String) third, (Context) fourth);
                return;
            case 4:
                DjActivity.Deck.onBeatPatternReady((DjActivity.Deck) first, (short[]) second, (String) third, (BeatLearner.Pattern) fourth);
                return;
            case 5:
                DjEngine.onVideoResolved((DjEngine) first, (DjEngine.Deck) second, (String) third, (YoutubeAudio.Stream) fourth);
                return;
            case 6:
                DjEngine.resolveVideo((DjEngine) first, (String) second, (DjEngine.Deck) third, (String) fourth);
                return;
            case 7:
                DjLibraryPane.loadThumbAsync((DjLibraryPane) first, (DjLibraryPane.ThumbLoader) second, (String) third, (ImageView) fourth);
                return;
            case 8:
                DjLibraryPane.uploadMixToRoom((DjLibraryPane) first, (File) second, (RoomSession.Result) third, (String) fourth);
                return;
            case 9:
                ((LanUdp.Found) first).onRoom((String) second, (String) third, (String) fourth);
                return;
            case 10:
                LibraryPane.applyArtIfTagged((LibraryPane) first, (String) second, (ImageView) third, (Bitmap) fourth);
                return;
            case 11:
                LibraryPane.loadArtAsync((LibraryPane) first, (LibraryPane.Loader) second, (String) third, (ImageView) fourth);
                return;
            case 12:
                PlayerPanel.applyThumbAmbient((PlayerPanel) first, (String) second, (Bitmap) third, (DjViews.Jog) fourth);
                return;
            case 13:
                RemoteActivity.callAskWebCode0((RemoteActivity) first, (boolean[]) second, (EditText) third, (Modal) fourth);
                return;
            case 14:
                // Argument order differs from field order here: third and fourth are passed before
                // second, so the JSONObject held in second goes last.
                RemoteActivity.applyPageData((RemoteActivity) first, (String) third, (RemoteActivity.Page) fourth, (JSONObject) second);
                return;
            case 15:
                SamplePackActivity.finishFix((SamplePackActivity) first, (AlertDialog) second, (SampleComposer.Outcome) third, (DjSampler.CustomPack) fourth);
                return;
            case 16:
                SamplePackActivity.finishBundleImport((SamplePackActivity) first, (AlertDialog) second, (String) third, (SampleBundle.Result) fourth);
                return;
            case 17:
                SamplePackActivity.finishImport((SamplePackActivity) first, (AlertDialog) second, (DjSampler.CustomPack) third, (ArrayList) fourth);
                return;
            case 18:
                SongPicker.applyRowArt((SongPicker) first, (SongPicker.Row) second, (ImageView) third, (Bitmap) fourth);
                return;
            case 19:
                // Here first is cast only to Activity, so any activity type can be passed to
                // StoreSync.apply.
                StoreSync.apply((Activity) first, (JSONObject) second, (JSONObject) third, (Runnable) fourth);
                return;
            case 20:
                TvActivity.onPinSetupConfirmed((TvActivity) first, (EditText) second, (EditText) third, (Modal) fourth);
                return;
            case 21:
                TvActivity.forwardShowGuide((TvActivity) first, (Runnable) second, (RemoteServer) third, (DialogDismisser) fourth);
                return;
            case 22:
                ((MainActivity) first).addNearbyRoom((String) second, (String) third, (String) fourth);
                return;
            case 23:
                ((RadarActivity) first).networkRoom((String) second, (String) third, (String) fourth);
                return;
            case 24:
                RemoteActivity.askCodeFail((RemoteActivity) first, (String) second, (String) third, (Exception) fourth);
                return;
            case 25:
                StoreActivity.onLoadStep((StoreActivity) first, (int[]) second, (boolean[]) third, (HashSet) fourth);
                return;
            default:
                TvHomeActivity.runMdnsRoom((TvHomeActivity) first, (String) second, (String) third, (String) fourth);
        }
    }

    /**
     * Sets kind to 14 itself, matching the branch that reads second as a JSONObject, third as a
     * String and fourth as a RemoteActivity.Page. Its parameter order mirrors the call in that
     * branch rather than the field order.
     */
    public GenericDispatchRunnable(RemoteActivity first, String third, RemoteActivity.Page fourth, JSONObject second) {
        kind = 14;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
        this.second = second;
    }
}
