/*
 * Runs one of thirty calls spread over many classes, chosen by the selector, using three untyped
 * slots named done, context and text. Each case casts the slots to the types its call needs, and
 * the slot names do not describe what every case stores; case 3, for example, keeps a File in
 * done. Most cases pass the slots in done, context, text order, but cases 23 and 28 reorder them,
 * and case 17 does its work inline instead of calling out.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public final class MultiCallRunnable implements Runnable {
    /**
     * Values 0 to 28 pick a case; any other value runs SongPicker.applyTrackJson.
     */
    public final int selector;
    public final Object context;
    public final Object done;
    public final Object text;

    /**
     * Typed shortcut that fixes the selector at 23, so run calls SampleLibrary.loadInBackground
     * with the context, the done callback and the wave string.
     */
    public MultiCallRunnable(Context context, SampleLibrary.Done done, String wave) {
        selector = 23;
        this.done = done;
        this.context = context;
        this.text = wave;
    }

    /**
     * General form: the slot order here is done, context, text, and a wrong type for the chosen
     * selector throws ClassCastException only when run executes.
     */
    public MultiCallRunnable(Object done, Object context, Object text, int selector) {
        this.selector = selector;
        this.done = done;
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                Account.run((Context) context, (Account.Call) done, (Account.Done) text);
                return;
            case 1:
                AddMenu.showSearchResults((AddMenu)done, (ArrayList)context, (String)text);
                return;
            case 2:
                AddMenu.showPodcastEpisodes((AddMenu)done, (ArrayList)context, (JSONObject)text);
                return;
            case 3:
                AppConfig.download((File)done, (String)context, (ImageView)text);
                return;
            case 4:
                AtvRemote.readLoopFor((AtvRemote)done, (SSLSocket)context, (DataInputStream)text);
                return;
            case 5:
                AtvRemote.pairWith((AtvRemote)done, (AtvRemote.Tv)context, (AtvRemote.CodeAsk)text);
                return;
            case 6:
                DjActivity.onSkinCardTap((DjActivity)done, (DjSkin.Pack)context, (ImageView)text);
                return;
            case 7:
                DjEngine.echoFadeoutDone((DjEngine) done, (DjEngine.Deck)context, (ChannelRouter)text);
                return;
            case 8:
                DjEngine.finishRecord((DjEngine)done, (DjRecorder) context, (ArrayList)text);
                return;
            case 9:
                DjLibraryPane.sendMixIntent((DjLibraryPane)done, (Uri)context, (File)text);
                return;
            case 10:
                FloatingPlayer.setArt((FloatingPlayer)done, (String)context, (Bitmap)text);
                return;
            case 11:
                FloatingPlayer.loadThumb((FloatingPlayer)done, (String)context, (String)text);
                return;
            case 12:
                LanScan.finishOnce((AtomicBoolean)done, (ExecutorService)context, (LanScan.Listener)text);
                return;
            case 13:
                LanScan.scanServer((LanScan.Listener)done, (String)context, (Set)text);
                return;
            case 14:
                LibraryPane.onWebSendFailed((LibraryPane)done, (String)context, (JSONObject)text);
                return;
            case 15:
                LibraryPane.replaceArchiveItems((LibraryPane)done, (JSONObject) context, (ArrayList)text);
                return;
            case 16:
                MiniPlayerBar.applyArtBitmap((MiniPlayerBar)done, (String)context, (Bitmap)text);
                return;
            // Counts the choices in the list whose id is not in the set and writes that count and
            // the list size to the TextView. With five choices, two of whose ids are in the set,
            // the text reads 3 of 5 on. The set lookup relies on the id's equals and hashCode.
            case 17:
                { int ex = 0; for (Object c : (List) done) if (!((LinkedHashSet) context).contains(((Modal.Choice) c).id)) ex++; ((TextView) text).setText(ex + " of " + ((List) done).size() + " on"); }
                return;
            case 18:
                Modal.saveAndDismiss((Modal)done, (Modal.Saved)context, (LinkedHashSet)text);
                return;
            case 19:
                PlayerPanel.loadThumbAmbient((PlayerPanel)done, (String)context, (DjViews.Jog)text);
                return;
            case 20:
                RemoteActivity.runManual((RemoteActivity)done, (EditText)context, (Modal)text);
                return;
            case 21:
                RemoteActivity.btKeyboardText((BtRemote)done, (String)context, (EditText)text);
                return;
            case 22:
                RemoteActivity.onKeyboardText((RemoteActivity)done, (EditText)context, (BtRemote)text);
                return;
            // context is passed before done here, the reverse of the usual slot order.
            case 23:
                SampleLibrary.loadInBackground((Context)context, (SampleLibrary.Done)done,(String)text);
                return;
            case 24:
                SampleLibrary.loadWithProgress((SampleLibrary.Progress)done,(SampleLibrary.Done)context,(String)text);
                return;
            case 25:
                SamplePackActivity.estimateBpmInBackground((SamplePackActivity)done, (File)context, (DjSampler.PadSpec)text);
                return;
            // Calls openDjDeckLive on the ShareActivity held in done, not a static method.
            case 26:
                ((ShareActivity)done).openDjDeckLive((String)context, (DjActivity.State)text);
                return;
            case 27:
                SongPicker.handleFile((SongPicker)done, (File)context, (String)text);
                return;
            // Arguments go in reverse order: text as the ImageView, context as the row and done as
            // the picker.
            case 28:
                SongPicker.bindRowImage((ImageView)text, (SongPicker.Row)context, (SongPicker)done);
                return;
            default:
                SongPicker.applyTrackJson((SongPicker)done, (JSONObject) context, (Track)text);
        }
    }
}
