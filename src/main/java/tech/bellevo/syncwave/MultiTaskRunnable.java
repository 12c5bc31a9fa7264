/*
 * Carries an owner, two ints and two object slots into one of four static calls; each constructor
 * fixes the selector and decides which value goes into which slot. The slot names fit only case 0.
 * In the other cases, index, position, track and deck hold a generation, a total, a list, a file,
 * text, a URL or a page, as the constructors show.
 */
package tech.bellevo.syncwave;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MultiTaskRunnable implements Runnable {
    public final int selector;
    public final Object owner;
    public final int index;
    public final Object track;
    public final Object deck;
    public final int position;

    /**
     * Selector 0: id goes to index and gen to position, and run calls DjActivity.onCuesOnDisk.
     */
    public MultiTaskRunnable(DjActivity owner, int id, Track track, DjActivity.Deck deck, int gen) {
        this.selector = 0;
        this.owner = owner;
        this.index = id;
        this.track = track;
        this.deck = deck;
        this.position = gen;
    }

    /**
     * Selector 1: generation goes to index, total to position, the list to track and the file to
     * deck, for SampleLibrary.reportProgress.
     */
    public MultiTaskRunnable(SampleLibrary.Progress progress, int generation, int total, ArrayList arrayList, File file) {
        this.selector = 1;
        this.owner = progress;
        this.index = generation;
        this.position = total;
        this.track = arrayList;
        this.deck = file;
    }

    /**
     * Selector 2: moreGen goes to index and gen to position; run passes the list, text, moreGen
     * and gen to SongPicker.applyResults in that order.
     */
    public MultiTaskRunnable(SongPicker songPicker, List list, String text, int moreGen, int gen) {
        this.selector = 2;
        this.owner = songPicker;
        this.track = list;
        this.deck = text;
        this.index = moreGen;
        position = gen;
    }

    /**
     * Selector 3: the URL is stored in track and the card list in deck; the int right after the
     * picker sets this overload apart from the selector-2 one, whose second parameter is a List.
     */
    public MultiTaskRunnable(SongPicker songPicker, int id, String url, int page, ArrayList cardList) {
        this.selector = 3;
        this.owner = songPicker;
        this.index = id;
        this.track = url;
        this.position = page;
        this.deck = cardList;
    }

    @Override
    public final void run() {
        // Each case casts the slots back to the types its matching constructor stored, since the
        // fields are final and each constructor sets the selector together with the slots.
        switch (selector) {
            case 0: {
                DjActivity owner = (DjActivity) this.owner;
                Track track = (Track) this.track;
                DjActivity.Deck deck = (DjActivity.Deck) this.deck;
                int position = this.position;
                DjActivity.onCuesOnDisk(owner, index, track, deck, position);
                return;
            }
            case 1: {
                SampleLibrary.Progress owner = (SampleLibrary.Progress) this.owner;
                ArrayList track = (ArrayList) this.track;
                File deck = (File) this.deck;
                SampleLibrary.reportProgress(owner, index, position, track, deck);
                return;
            }
            case 2: {
                SongPicker songPicker = (SongPicker) this.owner;
                List track = (List) this.track;
                String deck = (String) this.deck;
                int id = index;
                int position = this.position;
                SongPicker.applyResults(songPicker, track, deck, id, position);
                return;
            }
            default: {
                SongPicker songPicker = (SongPicker) this.owner;
                String track = (String) this.track;
                ArrayList deck = (ArrayList) this.deck;
                SongPicker.applyPage(songPicker, index, track, position, deck);
            }
        }

    }
}
