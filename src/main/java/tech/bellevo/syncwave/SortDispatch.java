/*
 * Compares two objects by delegating to one of four static comparisons chosen by kind, passing
 * target along. Kind 0 orders MusicLibrary songs with a Context target, 1 StoreActivity items, 2
 * Subs device JSON objects, and any other kind compares JSON objects against a List target.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Comparator that forwards to a static comparison chosen by [kind]. */
public final class SortDispatch implements Comparator {
    public final int kind;
    public final Object target;

    public SortDispatch(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0: return MusicLibrary.compareBpm((Context) target, (MusicLibrary.Song) a, (MusicLibrary.Song) b);
            case 1: return StoreActivity.compareItems((StoreActivity) target, (StoreActivity.Item) a, (StoreActivity.Item) b);
            case 2: return Subs.compareDevices((Subs) target, (JSONObject) a, (JSONObject) b);
            default: return PublicRoomsActivity.compareByListOrder((List) target, (JSONObject) a, (JSONObject) b);
        }
    }
}
