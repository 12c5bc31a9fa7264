package tech.bellevo.syncwave;

import java.util.HashMap;

// Compares two String keys with the help of a captured map.
// Behavior depends on `kind`: 0 = IptvStore's compareCounts helper, otherwise EntryComparators'
// compareNamesIgnoreCase helper.
public final class MapKeyComparator implements java.util.Comparator<String> {
    public final int kind;
    public final HashMap m;

    /**
     * The map is kept by reference. Changing it during a sort can make comparisons inconsistent.
     */
    public MapKeyComparator(HashMap m, int kind) { this.kind = kind; this.m = m; }

    @Override public int compare(String a, String b) {
        switch (kind) {
            case 0: return IptvStore.compareCounts(m, a, b);
            default: return EntryComparators.compareNamesIgnoreCase(m, a, b);
        }
    }
}
