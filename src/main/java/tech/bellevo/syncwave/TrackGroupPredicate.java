/*
 * A predicate over media3 track groups that returns the result of
 * TvActivity.isSettingsGroupVisible for each group tested.
 */
package tech.bellevo.syncwave;

import androidx.media3.common.TrackGroup;

import java.util.function.Predicate;

public final class TrackGroupPredicate implements Predicate<TrackGroup> {
    @Override
    public boolean test(TrackGroup tr) {
        return TvActivity.isSettingsGroupVisible(tr);
    }
}
