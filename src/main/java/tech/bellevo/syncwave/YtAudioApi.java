/*
 * Talks to an external conversion service over HTTP. requestToken asks it to prepare a video and
 * returns a token, and downloadToken streams the resulting file to disk. Both read the service
 * address from base(), which checks a system property, then the app config, then the stored
 * setting, and both fail fast when it is empty. HTTP error replies become IOExceptionHttp,
 * carrying the status and the service's error text, and I/O exceptions are rethrown unchecked.
 * watchUrl and safeFileName prepare the request and name the saved file.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

// Client for a yt-audio-api service:
// GET /?url=<video>     -> JSON with a token
// GET /download?token=  -> streams the MP3.
final class YtAudioApi {

    private YtAudioApi() {
    }

    // Empty when no service is configured.
    public static String base(Context context) {
        // Test/dev override: `adb shell setprop debug.syncwave.ytAudioApi <url>`.
        String prop = App.sysProp("debug.syncwave.ytAudioApi");
        // Trailing slashes are stripped so paths such as "/download" can be appended directly.
        if (prop != null && !prop.isEmpty()) return trimSlash(prop);
        // Then the app config value, then the stored setting.
        String baked = AppConfig.get(context).optString("ytAudioApi", "");
        if (!baked.isEmpty()) return trimSlash(baked);
        // Gives "" when nothing is set, which callers treat as not configured.
        return trimSlash(Prefs.get(context, "ytAudioApi", ""));
    }

    public static boolean configured(Context context) {
        String b = base(context);
        // True only for http or https, in any case, with something after the scheme; an empty base
        // fails the pattern.
        return b != null && b.matches("(?i)^https?://.+");
    }

    // Normalizes any accepted URL shape to a watch URL the API accepts.
    public static String watchUrl(String url) {
        if (url == null) return null;
        String id = LocalHub.youtubeId(url);
        // A recognized id always wins, so every accepted URL shape for a video becomes one
        // canonical watch URL.
        if (id != null) return "https://www.youtube.com/watch?v=" + id;
        if (url.matches("(?i)^https?://.+")) return url; // any other http(s) URL as is
        // A bare 11-character string of id characters is treated as a video id; any other input
        // returns null.
        if (url.matches("^[A-Za-z0-9_-]{11}$")) {
            return "https://www.youtube.com/watch?v=" + url;
        }
        return null;
    }

    public interface Progress {
        /**
         * total is the response Content-Length, which is -1 when the server sends none.
         */
        void onProgress(long transferred, long total);
    }

    // Requests a token, then downloads it.
    public static long convert(Context context, String videoUrl, File dest,
                               Progress progress) {
        // Blocking: the token request may wait up to five minutes, and only then does the download
        // start.
        String token = requestToken(context, videoUrl);
        return downloadToken(context, token, dest, progress);
    }

    // Streams the MP3 of a token to `dest` through a ".part" file.
    // Returns bytes written.
    public static long downloadToken(Context context, String token, File dest,
                                     Progress progress) {
        String base = base(context);
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("Set the yt-audio-api URL first");
        }
        URL url;
        try {
            url = new URL(base + "/download?token=" + Api.enc(token));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) url.openConnection();
            // 20 s to connect. The 120 s read timeout applies to each wait for data, not to the
            // whole transfer.
            c.setConnectTimeout(20_000);
            c.setReadTimeout(120_000);
            // Sends the request. A status of 400 or more reads the error body and prefers its JSON
            // "error" field.
            int code = c.getResponseCode();
            if (code >= 400) {
                // readBody gives "" for a null error stream, which leads to the generic message.
                String msg = readBody(c.getErrorStream());
                try {
                    // A non-JSON body throws here, and the raw text is kept. A JSON body without
                    // "error" also keeps the raw text.
                    msg = new JSONObject(msg).optString("error", msg);
                } catch (Exception ignored) {
                }
                throw new IOExceptionHttp(code, msg == null || msg.isEmpty()
                        ? "Download failed " + code : msg);
            }
            long total = c.getContentLengthLong();
            File parent = dest.getParentFile();
            // Creates the target folder when needed; a failed mkdirs aborts before anything is
            // written.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("mkdir");
            }
            // The network copy goes to dest plus ".part", so an interrupted transfer never leaves
            // a partial file under the final name.
            File tmp = new File(dest.getAbsolutePath() + ".part");
            long done = 0;
            try (InputStream in = new BufferedInputStream(c.getInputStream());
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Called after each read of at most 16 KiB, with done as the running total.
                    if (progress != null) progress.onProgress(done, total);
                }
            }
            // Removes any older dest before the new file is moved into place.
            if (dest.exists()) dest.delete();
            if (!tmp.renameTo(dest)) {
                // Rename failed: copy, then delete the partial file.
                try (InputStream in = new FileInputStream(tmp);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
                }
                tmp.delete();
            }
            // The byte count streamed from the network, not re-measured after a copy.
            return done;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Asks the service to prepare videoUrl and returns the token from its JSON reply. A blank
     * config or a blank URL is rejected before any connection.
     */
    public static String requestToken(Context context, String videoUrl) {
        String base = base(context);
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("Set the yt-audio-api URL first");
        }
        if (videoUrl == null || videoUrl.isEmpty()) {
            throw new IllegalArgumentException("Missing video URL");
        }
        URL url;
        try {
            url = new URL(base + "/?url=" + Api.enc(videoUrl));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(20_000);
            // Long read timeout: the server may convert before it answers.
            c.setReadTimeout(300_000);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // The error stream is read for failures, since getInputStream throws on 4xx and 5xx
            // codes.
            String body = readBody(code >= 400 ? c.getErrorStream()
                    : c.getInputStream());
            if (code >= 400) {
                String msg = body;
                try {
                    msg = new JSONObject(body).optString("error", body);
                } catch (Exception ignored) {
                }
                throw new IOExceptionHttp(code, msg == null || msg.isEmpty()
                        ? "API error " + code : msg);
            }
            // A success reply without a non-empty "token" field is still an error.
            String token = new JSONObject(body).optString("token", "");
            if (token.isEmpty()) throw new IllegalStateException("API returned no token");
            return token;
        } catch (Exception e) {
            // Catches Exception, not just IOException, so JSON errors and the
            // IllegalStateException above are also rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    private static String readBody(InputStream stream) throws IOException {
        // Reads the whole stream as UTF-8 and joins lines without their line breaks; a null stream
        // gives "" and the stream is closed afterwards.
        if (stream == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) sb.append(line);
        }
        return sb.toString();
    }

    // File-system-safe ".mp3" name from a title (or the fallback), at most 80
    // characters before the extension.
    public static String safeFileName(String title, String fallback) {
        String base = title == null ? "" : title.trim();
        // An empty title falls back to fallback, and then to "track".
        if (base.isEmpty()) base = fallback == null || fallback.isEmpty()
                ? "track" : fallback;
        // Runs of \ / : * ? " < > | become a single underscore, and whitespace runs a single
        // space; example: "a?*b  c" gives "a_b c".
        base = base.replaceAll("[\\\\/:*?\"<>|]+", "_").replaceAll("\\s+", " ").trim();
        // Cut before ".mp3" is added, so the result is at most 84 characters.
        if (base.length() > 80) base = base.substring(0, 80).trim();
        // The check ignores case, so "Song.MP3" doesn't get a second extension.
        if (!base.toLowerCase(Locale.US).endsWith(".mp3")) base += ".mp3";
        return base;
    }

    public static void setBase(Context context, String url) {
        // Stores a trimmed value without trailing slashes; null clears the setting to "".
        Prefs.put(context, "ytAudioApi", url == null ? "" : trimSlash(url.trim()));
    }

    private static String trimSlash(String url) {
        // Strips every trailing slash and then surrounding whitespace; example: "x//" gives "x".
        if (url == null) return "";
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url.trim();
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The same unchecked rethrow as in YoutubeAudio: callers see the original IOException or
        // JSON exception even though no throws clause declares it.
        throw (T) thrown;
    }

    /**
     * Carries the HTTP status alongside the service's message. As an IOException it lands in the
     * methods' own IOException catch and leaves through sneakyThrow unchanged.
     */
    public static final class IOExceptionHttp extends IOException {
        final int status;

        public IOExceptionHttp(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
