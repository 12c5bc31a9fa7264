/*
 * Gives the app one Comparator type for many unrelated sorts: the kind passed to the constructor
 * picks a static comparison function, and compare casts both arguments to that function's
 * parameter type before delegating. An instance must only sort elements of the matching type,
 * because the casts are applied on every call.
 */
package tech.bellevo.syncwave;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

// Delegates to one of the app's comparison functions, chosen by kind.
public final class ItemComparator implements Comparator {
    /**
     * Fixed at construction; kinds 8 to 13 all take MusicLibrary.Song values but call different
     * functions, so the order of a song list depends on which of these kinds was chosen.
     */
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        // The comparator is raw, so the compiler does not check element types; handing File
        // objects to a kind-1 instance, for example, throws ClassCastException at the int[] cast.
        switch (kind) {
            case 0:
                return AudioDownloads.compareNewest((AudioDownloads.Item) a, (AudioDownloads.Item) b);
            case 1:
                return BeatLearner.compareEvents((int[]) a, (int[]) b);
            case 2:
                return BugReport.compareNewestFirst((File) a, (File) b);
            case 3:
                return DjEngine.compareCues((double[]) a, (double[]) b);
            case 4:
                return DjLibraryPane.compareByModified((File) a, (File) b);
            case 5:
                return LanScan.compareByRank((Object[]) a, (Object[]) b);
            case 6:
                return LocalHub.Room.compareSuggestions((LocalHub.Sugg) a, (LocalHub.Sugg) b);
            case 7:
                return LocalHub.Room.compareByPos((LocalHub.QItem) a, (LocalHub.QItem) b);
            case 8:
                return MusicLibrary.compareTitle((MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 9:
                return MusicLibrary.compareArtist((MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 10:
                return MusicLibrary.compareAlbum((MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 11:
                return MusicLibrary.compareFolder((MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 12:
                return MusicLibrary.compareAdded((MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 13:
                return MusicLibrary.compareDuration((MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 14:
                return MusicLibrary.compareGroupName((MusicLibrary.Group) a, (MusicLibrary.Group) b);
            case 15:
                return SampleBundle.compareFileNames((File) a, (File) b);
            case 16:
                return SyncClock.compareRttValues((SyncClock.Sample) a, (SyncClock.Sample) b);
            case 17:
                return TvActivity.compareItems((Catalog.Item) a, (Catalog.Item) b);
            case 18:
                return EntryComparators.compareCountDescending((Map.Entry) a, (Map.Entry) b);
            case 19:
                return EntryComparators.compareCountDescendingFacet((Map.Entry) a, (Map.Entry) b);
            case 20:
                return YtPrep.compareByModified((File) a, (File) b);
            // Kind 21 and every unlisted value end up here, so elements sorted under an unknown
            // kind are treated as int[].
            default:
                return TvActivity.compareSettingsTracks((int[]) a, (int[]) b);
        }
    }
}
