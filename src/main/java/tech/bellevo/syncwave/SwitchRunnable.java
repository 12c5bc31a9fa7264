/*
 * Lets one Runnable class stand for many different deferred actions across the app. The
 * constructor stores a target and a kind. run() casts the target to the type that kind expects, so
 * a mismatched pair throws ClassCastException only when the task runs, not when it is built.
 */
package tech.bellevo.syncwave;

import android.media.AudioTrack;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.Toast;

// Runnable that runs one of several actions; `kind` selects the action and `target` is its receiver or argument.
public final class SwitchRunnable implements Runnable {

    /** Dispatch constant (the switch ordinal). */
    public final int kind;

    /** Receiver or argument of the dispatched call. */
    public final Object target;

    /**
     * Kinds 0 to 27 each name an action. Any other value, including a negative one, repaints a
     * TvPlaylistsActivity.
     */
    public SwitchRunnable(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override public void run() {
        switch (kind) {
            case 0: AtvResolveFailed.runDeferred((AtvResolveFailed) target); break;
            case 1: BtDiscoveryReceiver.runDeferred((BtDiscoveryReceiver) target); break;
            case 2: BugReport.readLogcat((StringBuilder) target); break;
            case 3: ((DeckWaveView) target).fireHold(); break;
            case 4: DjLibraryPane.refreshDownloadList((DjLibraryPane) target); break;
            case 5: ((DjViews.Jog) target).handStill(); break;
            case 6: ((LanUdp.Broadcaster) target).runLoop(); break;
            case 7: ((LibraryPane.Adapter) target).notifyDataSetChanged(); break;
            case 8: MicRecorder.runDeferred((MicRecorder) target); break;
            case 9: PadRecorder.runWorker((PadRecorder) target); break;
            case 10: PausedScratch.runPlayer((PausedScratch) target); break;
            case 11: ((RadarActivity) target).statusOnUi(); break;
            case 12: RemoteServer.typeQuery((String) target); break;
            case 13: SampleLibrary.publishProgress((SampleLibrary.Progress) target); break;
            case 14: ((SongPicker.Adapter) target).notifyDataSetChanged(); break;
            case 15: ((StreamClient) target).run(); break;
            case 16: TimedSound.fire((TimedSound) target); break;
            case 17: ((LanScan.Listener) target).onDone(); break;
            case 18: YouTubeDeck.Bridge.runDeferred((YouTubeDeck.Bridge) target); break;
            case 19: YouTubeSync.forgetAll((WebView) target); break;
            case 20: YouTubeSync.Bridge.submitStatus((YouTubeSync.Bridge) target); break;
            case 21: ((Toast) target).cancel(); break;
            case 22: YoutubeAudio.ensureInit((App) target); break;
            case 23: AppUpdate.finishWithoutUpdate((AppUpdate.Listener) target); break;
            case 24: ((ScrollView) target).requestLayout(); break;
            case 25: ((AudioTrack) target).release(); break;
            case 26: PlaybackService.applyDynamicFlags((PlaybackService) target); break;
            // Kind 27 reads searchDebounce when the task runs, so it runs whatever runnable that
            // field holds at that moment, not the one it held when this task was built.
            case 27: ((PublicRoomsActivity) target).searchDebounce.run(); break;
            default: TvPlaylistsActivity.repaint((TvPlaylistsActivity) target); break;
        }
    }
}
