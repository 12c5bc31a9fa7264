/*
 * Wraps one TvActivity and one channel in a Runnable whose run() calls one of eight static
 * TvActivity methods chosen by index, always passing the same pair.
 */
package tech.bellevo.syncwave;

// Runnable that forwards a channel to the TvActivity callback picked by index.
public final class GuideFetchTask implements Runnable {
    public final TvActivity activity; public final IptvStore.Channel channel; public final int index;
    public GuideFetchTask(TvActivity a, IptvStore.Channel c, int i) { activity = a; channel = c; index = i; }
    @Override public void run() {
        // Only 0–6 select their own method. Index 7 and any other value fall through to
        // forwardGuideLoad.
        switch (index) {
            case 0: TvActivity.onScheduleChannel(activity, channel); break;
            case 1: TvActivity.forwardStartStream(activity, channel); break;
            case 2: TvActivity.onChannelOptionsZero(activity, channel); break;
            case 3: TvActivity.forwardChannelOptions2(activity, channel); break;
            case 4: TvActivity.onChannelOptionsTwo(activity, channel); break;
            case 5: TvActivity.forwardChannelOptions(activity, channel); break;
            case 6: TvActivity.onChannelOptionsFour(activity, channel); break;
            default: TvActivity.forwardGuideLoad(activity, channel); break;
        }
    }
}
