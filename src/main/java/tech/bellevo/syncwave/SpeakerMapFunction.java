/*
 * Maps a String key to SpeakerMapView.newBucket(key) and holds no state; a non-String key throws
 * ClassCastException.
 */
package tech.bellevo.syncwave;

import java.util.function.Function;

/** Function that forwards a String key to SpeakerMapView.newBucket. */
public final class SpeakerMapFunction implements Function {
    @Override
    public final Object apply(Object key) {
        return SpeakerMapView.newBucket((String) key);
    }
}
