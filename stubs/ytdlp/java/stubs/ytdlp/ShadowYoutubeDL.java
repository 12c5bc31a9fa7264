/*
 * Stands in for yt-dlp's native binary, run by the youtubedl-android library (class YoutubeDL),
 * which only exists for Android ABIs and cannot reach YouTube from here. It is a Robolectric shadow
 * at the library's boundary: init does nothing, and execute answers from the request the way yt-dlp
 * would. "-j" prints one JSON line with an expiring stream url and http_headers; a download writes
 * a real MP3 (digital silence) to the "-o" template, prints the "--print before_dl:" line and
 * reports progress. The media is served from this machine by a small HTTP server on the loopback
 * address, reached under the test host name that stubs/hosts maps to it.
 * Use: @Config(shadows = {ShadowYoutubeDL.class, ShadowYoutubeDL.Ffmpeg.class},
 *              instrumentedPackages = "com.yausername")
 */
package stubs.ytdlp;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YoutubeDL.class)
public class ShadowYoutubeDL {
    /** Every command line the app ran, newest last. */
    public static final List<List<String>> commands = new ArrayList<>();
    private static HttpServer server;

    @Implements(FFmpeg.class)
    public static class Ffmpeg {
        @Implementation protected void init(Context context) {}
    }

    @Implementation protected void init(Context context) {}

    @Implementation
    protected YoutubeDL.UpdateStatus updateYoutubeDL(Context context, YoutubeDL.UpdateChannel channel) {
        return YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE;
    }

    @Implementation protected String versionName(Context context) { return "stand-in"; }

    @Implementation
    protected YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
                                        Function3<? super Float, ? super Long, ? super String, Unit> callback)
            throws Exception {
        List<String> cmd = request.buildCommand();
        synchronized (commands) { commands.add(cmd); }
        String url = cmd.get(cmd.size() - 1);
        Matcher m = Pattern.compile("(?:v=|youtu\\.be/|shorts/)([\\w-]{11})").matcher(url);
        if (!m.find()) {
            return new YoutubeDLResponse(cmd, 1, 1, "", "ERROR: Unsupported URL: " + url);
        }
        String id = m.group(1);
        String title = "Stand-in track " + id;
        StringBuilder out = new StringBuilder();
        if (cmd.contains("-j")) {
            long expire = System.currentTimeMillis() / 1000 + 6 * 3600;
            String media = base() + "yt/" + id + ".mp3?expire=" + expire;
            out.append(new JSONObject().put("id", id).put("title", title).put("ext", "mp3").put("url", media)
                    .put("http_headers", new JSONObject().put("User-Agent", "Mozilla/5.0 stand-in")))
                    .append('\n');
            return new YoutubeDLResponse(cmd, 0, 1, out.toString(), "");
        }
        String template = arg(cmd, "-o");
        if (template == null) return new YoutubeDLResponse(cmd, 2, 1, "", "ERROR: nothing to do");
        String print = arg(cmd, "--print");
        if (print != null && print.startsWith("before_dl:")) {
            // %(title)s and %(artist,uploader,channel)s are the only fields the app asks for.
            out.append(print.substring("before_dl:".length()).replace("%(title)s", title)
                    .replaceAll("%\\([^)]*\\)s", "Stand-in")).append('\n');
        }
        File file = new File(template.replace("%(ext)s", "mp3"));
        file.getParentFile().mkdirs();
        for (float pct : new float[]{0f, 50f, 100f}) {
            if (callback != null) callback.invoke(pct, 0L, "[download] " + pct + "%");
        }
        Files.write(file.toPath(), mp3(3));
        out.append("[download] 100% of ").append(file.length()).append(" bytes\n");
        return new YoutubeDLResponse(cmd, 0, 1, out.toString(), "");
    }

    private static String arg(List<String> cmd, String name) {
        int i = cmd.indexOf(name);
        return i >= 0 && i + 1 < cmd.size() ? cmd.get(i + 1) : null;
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz stereo frames of digital silence. */
    public static byte[] mp3(double seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        byte[] b = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            b[f * 417] = (byte) 0xFF; b[f * 417 + 1] = (byte) 0xFB;
            b[f * 417 + 2] = (byte) 0x90; b[f * 417 + 3] = (byte) 0x04;
        }
        return b;
    }

    /** The media server's base URL, started on first use. */
    public static synchronized String base() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/yt/", ex -> {
                byte[] body = mp3(3);
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            });
            server.start();
        }
        return "http://sw-backend.test:" + server.getAddress().getPort() + "/";
    }
}
