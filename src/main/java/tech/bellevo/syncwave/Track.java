/*
 * Holds one queue entry read from a JSON object, with fallbacks so that every string field is
 * non-null. Instance helpers derive display text from it: a subtitle that joins artist, length,
 * source label and a non-ready status, and a cover URL. Static helpers format clock times, compute
 * the time left in a tail mix, and detect YouTube Shorts in a raw payload.
 */
package tech.bellevo.syncwave;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** One queued track, parsed from the backend's JSON. */
public final class Track {
    public final int id;
    public final String kind;     // e.g. "audio" | "youtube"
    public final String source;   // upload | url | jamendo | audius | ytmusic | youtube | spotify | ...
    public final String title;
    public final String artist;
    public final String url;
    public final String status;
    public final String error;
    public final String image;       // album art / channel thumbnail URL ("" when none)
    public final double duration;    // seconds, 0 when unknown
    public final int channels;       // audio channels where known

    /**
     * Matches a video extension at the end of the path or just before a query or fragment, in any
     * case, e.g. clip.MP4?x=1.
     */
    private static final Pattern VIDEO =
            Pattern.compile("\\.(mp4|webm|m4v|mov)(\\?|#|$)", Pattern.CASE_INSENSITIVE);

    /** Human-readable clock length: m:ss, or h:mm:ss for an hour or more. */
    public static String fmt(double seconds) {
        // Negative, NaN and infinite values show as 0:00 and fractions are truncated, e.g. 3725.9
        // gives 1:02:05.
        long s = (long) (seconds >= 0 && !Double.isInfinite(seconds) ? seconds : 0);
        if (s >= 3600) return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Seconds left in the tail mix; when the tail is active, also capped by the time to currentIndex. */
    public static double mixSecondsLeft(
            double elapsedSeconds, int currentIndex, boolean tailActive,
            double tailPosition, double tailDuration, double backingRate) {
        // A tail shorter than one second counts as unknown (-1). Otherwise the remaining tail
        // seconds are divided by the rate, floored at 0.25, so 30 s left at rate 1.5 gives 20.
        double tailLeft = tailDuration < 1 ? -1
                : Math.max(0, (tailDuration - tailPosition) / Math.max(0.25, backingRate));
        if (!tailActive) return tailLeft;
        // Never negative, and it is used alone when tailLeft is -1.
        double endToAnnounced = Math.max(0, currentIndex - elapsedSeconds);
        return tailLeft < 0 ? endToAnnounced : Math.min(endToAnnounced, tailLeft);
    }

    /** Whether a track payload names a YouTube Short: a /shorts/ URL, or a youtube
     * platform/source/kind lasting at most 61 s. */
    public static boolean isShort(JSONObject np) {
        if (np == null) return false;
        if (np.optString("url", "").contains("/shorts/")) return true;
        String src = (np.optString("platform", "") + " " + np.optString("source", "") + " "
                + np.optString("kind", "")).toLowerCase(Locale.US);
        // An explicit JSON null duration counts as 0, so such a payload is never a Short by
        // length.
        double dur = np.isNull("duration") ? 0 : np.optDouble("duration", 0);
        // The youtube check spans platform, source and kind together, so any one of them
        // qualifies; e.g. source youtube with duration 45 is a Short.
        return src.contains("youtube") && dur > 0 && dur <= 61;
    }

    public Track(JSONObject o) {
        // A missing id becomes 0.
        id = o.optInt("id");
        // kind, source and status go through optString, so an explicit empty string is kept,
        // unlike fields read through str.
        kind = o.optString("kind", "audio");
        source = o.optString("source", "");
        title = str(o, "title", "Untitled");
        artist = str(o, "artist", "");
        url = str(o, "url", "");
        status = o.optString("status", "ready");
        error = str(o, "error", "");
        image = str(o, "image", "");
        // Explicit nulls and non-numeric values give 0, which subtitle treats as an unknown
        // length.
        duration = o.isNull("duration") ? 0 : o.optDouble("duration", 0);
        channels = o.isNull("channels") ? 0 : o.optInt("channels", 0);
    }

    /** Null-safe read: a null or empty field yields the fallback. */
    private static String str(JSONObject o, String key, String fallback) {
        if (o.isNull(key)) return fallback;
        // optString turns a non-string value into its text form.
        String v = o.optString(key, fallback);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /**
     * Returns null for null input.
     */
    public static Track of(JSONObject o) { return o == null ? null : new Track(o); }

    public boolean isReady() { return "ready".equals(status); }

    /**
     * YouTube entries never count as video files, whatever their URL.
     */
    public boolean isVideo() { return !isYouTube() && VIDEO.matcher(url).find(); }

    public boolean isYouTube() { return "youtube".equals(kind); }

    /** Where the track came from, as a short badge-friendly label. */
    public String sourceLabel() {
        switch (source) {
            case "jamendo":  return "Jamendo";
            case "audius":   return "Audius";
            case "ytmusic":  return "YouTube Music";
            case "youtube":  return "YouTube";
            case "spotify":  return "Spotify → YT Music";
            case "upload":   return "File";
            case "url":      return "Link";
            case "archive":  return "Archive.org";
            case "podcast":  return "Podcast";
            // Unknown sources show their raw value.
            default:         return source.isEmpty() ? "" : source;
        }
    }

    /** Secondary line: artist · length · source, whichever parts apply. */
    public String subtitle() {
        StringBuilder b = new StringBuilder();
        if (!artist.isEmpty()) b.append(artist);
        if (duration > 0) {
            if (b.length() > 0) b.append(" · ");
            b.append(fmt(duration));
        }
        String origin = sourceLabel();
        if (!origin.isEmpty()) {
            if (b.length() > 0) b.append(" · ");
            b.append(origin);
        }
        if (!isReady()) {
            // Any non-ready track shows its status word, with error rendered as failed.
            if (b.length() > 0) b.append(" · ");
            b.append("error".equals(status) ? "failed" : status);
        }
        return b.toString();
    }

    /** Best-effort cover URL for the card: the backend-provided art, else a YouTube thumbnail. */
    public String thumb() {
        if (image != null && !image.isEmpty()) return image;
        // For YouTube tracks the url field goes into the i.ytimg.com thumbnail path. Other tracks
        // without art return null, which Thumbs.load would leave blank.
        if (isYouTube()) return "https://i.ytimg.com/vi/" + url + "/hqdefault.jpg";
        return null;
    }
}
