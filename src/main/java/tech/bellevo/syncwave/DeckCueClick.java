/*
 * Packs one deferred call into a Runnable. The creator stores a target, an argument, an int and a
 * case index, and run() later casts the target and the argument to the types its case needs and
 * passes them, with the int, to a static or instance method. The object holds no other state, so
 * each run() repeats the same call with the same values.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import org.json.JSONObject;

// Runnable that passes a target, an argument and a number to the callback picked by index.
public final class DeckCueClick implements Runnable {
    /**
     * All four fields are final and set only in a constructor, so every later run() sees the
     * values captured at creation.
     */
    public final Object target; public final Object argument; public final int number; public final int index;
    /**
     * Both constructors fill the same four fields. They differ only in where the int sits among
     * the parameters, and Java picks between them by the types at the call site.
     */
    public DeckCueClick(Object t, int a, Object b, int i) { target = t; number = a; argument = b; index = i; }
    @Override public void run() {
        // The casts in each case throw ClassCastException when target or argument is of the wrong
        // type for that index. Index 11, and any value outside 0–10, reaches the default branch.
        switch (index) {
            case 0: ((AddMenu.UploadInputStream) target).setUploadPercent((String[]) argument, number); break;
            case 1: DjActivity.Deck.sampleEditorSaved((DjActivity.Deck) target, number, (short[]) argument); break;
            case 2: DjActivity.Deck.onAudioDownloadStart((DjActivity.Deck) target, (DjSampler.PadSpec) argument, number); break;
            case 3: DjActivity.Head.syncWaveView((DjActivity.Head) target, (DjActivity) argument, number); break;
            case 4: SampleLibrary.postProgressJson((SampleLibrary.Progress) target, number, (JSONObject) argument); break;
            case 5: SampleLibrary.postProgressText((SampleLibrary.Progress) target, number, (String) argument); break;
            case 6: SamplePackActivity.finishBpmDetection((SamplePackActivity) target, (DjSampler.PadSpec) argument, number); break;
            // Unlike the other cases, this one passes number first and target last.
            case 7: SongPicker.chooseSong(number, (MusicLibrary.Song) argument, (SongPicker) target); break;
            case 8: ((MainActivity) target).continueWait((RoomSession) argument, number); break;
            case 9: ((ShareActivity) target).openDjDeck((String) argument, number); break;
            case 10: ((SplashActivity) target).preloadThumbnails((Context) argument, number); break;
            default: TvHomeActivity.runOnlineFetch((TvHomeActivity) target, (Api) argument, number); break;
        }
    }
    public DeckCueClick(Object t, Object b, int a, int i) { target = t; argument = b; number = a; index = i; }
}
