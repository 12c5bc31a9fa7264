package tech.bellevo.syncwave;

import org.json.JSONArray;

// Runnable that forwards a channel and its JSON array to the TvActivity callback picked by index.
public final class TvChannelArrayTask implements Runnable {
    public final TvActivity activity; public final IptvStore.Channel channel; public final JSONArray array; public final int index;
    public TvChannelArrayTask(TvActivity a, IptvStore.Channel c, JSONArray arr, int i) {
        activity = a; channel = c; array = arr; index = i;
    }
    @Override public void run() {
        // Only index 0 selects onScheduleLoaded. Every other value, including negatives, goes to
        // forwardGuideNowNext.
        switch (index) {
            case 0: TvActivity.onScheduleLoaded(activity, channel, array); break;
            default: TvActivity.forwardGuideNowNext(activity, channel, array); break;
        }
    }
}
