/*
 * Maps a String key to SpeakerMapView.newBucket(key) and holds no state; a non-String key throws
 * ClassCastException.
 */
package tech.bellevo.syncwave;

import java.util.function.Function;

/** Function that makes the empty device list of a channel bucket in SpeakerMapView. */
public final class SpeakerMapFunction implements Function {
    @Override
    public final Object apply(Object key) {
        return new java.util.ArrayList<>();
    }
}
