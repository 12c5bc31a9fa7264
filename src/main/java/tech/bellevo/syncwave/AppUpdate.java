package tech.bellevo.syncwave;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Self-update via the server's /app-version feed.
 *
 * The server publishes the latest build's versionCode + a download URL. We
 * compare it to this install, and if it's newer we offer one-tap download +
 * install using the system DownloadManager.
 */
public final class AppUpdate {
    private AppUpdate() {}

    public static final class Info {
        public final int versionCode;
        public final String versionName, url, notes;
        public Info(int vc, String vn, String u, String n) {
            versionCode = vc; versionName = vn; url = u; notes = n;
        }
    }

    public interface Listener { void onUpdate(Info info); void onNone(); }

    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean checking = new AtomicBoolean(false);

    /** Check the server for a newer release (stable channel unless developer
     * mode is on or the user is signed in). Ignored while a check is running. */
    public static void check(Context ctx, Listener l) {
        if (!checking.compareAndSet(false, true)) return;
        final Context app = ctx.getApplicationContext();
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    String channel = (AppConfig.devMode(app) || Account.signedIn(app))
                            ? "dev" : "stable";
                    JSONObject j = (JSONObject) new Api(Prefs.server(app),
                            Prefs.deviceId(app), Prefs.name(app))
                            .call("GET", "/app-version",
                                  "channel=" + channel + "&platform=phone", null);
                    Info info = new Info(j.optInt("versionCode", 0),
                                         j.optString("versionName", ""),
                                         j.optString("url", ""),
                                         j.optString("notes", ""));
                    int installed = installedCode(app);
                    boolean newer = info.versionCode > installed
                                    && info.url != null && !info.url.isEmpty();
                    new Handler(Looper.getMainLooper()).post(
                            () -> finishCheck(newer, l, info));
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(() -> finishWithoutUpdate(l));
                }
            }
        });
    }

    static void finishCheck(boolean newer, Listener l, Info info) {
        checking.set(false);
        if (newer) l.onUpdate(info); else l.onNone();
    }

    static void finishWithoutUpdate(Listener l) {
        checking.set(false);
        l.onNone();
    }

    /** Recover the download the listener just told us about (by DownloadManager
     * id). Tries the system's reported local_uri first, then our known
     * external-files folder. Null if the download did not succeed. */
    public static File findDownloadedFile(DownloadManager dm, long id, Context ctx,
                                          String fileName) {
        return localFile(dm, id, ctx, fileName);
    }

    /** Hand the downloaded APK to the system installer. */
    public static void installFile(Context ctx, File f) {
        installApk(ctx, f);
    }

    /** Download the APK with the system DownloadManager and install it. */
    public static void downloadAndInstall(Context ctx, Info info) {
        if (info == null || info.url == null || info.url.isEmpty()) return;
        String target = info.url.startsWith("http") ? info.url
                : Prefs.server(ctx) + (info.url.startsWith("/") ? info.url.substring(1) : info.url);

        // The install step needs "install unknown apps" permission. Without it,
        // take the user to the per-app "Install unknown apps" screen and ask
        // them to tap Update again. If we can't open the settings screen,
        // fall back to the browser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ctx.getPackageManager().canRequestPackageInstalls()) {
            try {
                ctx.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Toast.makeText(ctx, "Allow installing updates, then tap Update again",
                               Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                openBrowser(ctx, target);
            }
            return;
        }

        final String name = "SyncWave " + info.versionName;
        DownloadManager.Request req =
                new DownloadManager.Request(Uri.parse(target))
                        .setTitle(name)
                        .setDescription("Downloading update…")
                        .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // Private app dir — no storage permission needed.
                        .setDestinationInExternalFilesDir(ctx,
                                Environment.DIRECTORY_DOWNLOADS, "SyncWave-update.apk")
                        .setMimeType("application/vnd.android.package-archive");
        final DownloadManager dm =
                (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) { openBrowser(ctx, target); return; }
        final long id = dm.enqueue(req);
        Toast.makeText(ctx, "Downloading " + name + "…", Toast.LENGTH_SHORT).show();

        final Context app = ctx.getApplicationContext();
        BroadcastReceiver rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                try { app.unregisterReceiver(this); } catch (Exception e) { /* already unregistered */ }
                // Guarded lookup — local_uri can be null.
                File f = findDownloadedFile(dm, id, app, "SyncWave-update.apk");
                if (f != null && f.exists()) installFile(app, f);
                else { Toast.makeText(app, "Download failed — opening link instead",
                                      Toast.LENGTH_LONG).show(); openBrowser(app, target); }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The download provider sends the completion from its own process, so the receiver
            // must be exported to hear it.
            app.registerReceiver(rx, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(rx, filter);
        }
    }

    /** Resolve a completed DownloadManager row to a File. Null if the download
     * did not succeed; when local_uri is missing or unusable, falls back to
     * the known external-files download path. */
    private static File localFile(DownloadManager dm, long id, Context ctx,
                                  String fileName) {
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (c == null || !c.moveToFirst()) return null;
            int st = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (st < 0 || c.getInt(st) != DownloadManager.STATUS_SUCCESSFUL) return null;
            int col = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (col >= 0) {
                String uri = c.getString(col);
                if (uri != null) {
                    Uri u = Uri.parse(uri);
                    if ("file".equals(u.getScheme()) && u.getPath() != null) {
                        return new File(u.getPath());
                    }
                }
            }
        } catch (Exception ignored) {
            // local_uri unavailable in this context — handled by the fallback.
        }
        // Fallback: the folder we asked DownloadManager to write into.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? null : new File(dir, fileName);
    }

    private static void installApk(Context ctx, File apk) {
        if (apk == null || !apk.exists()) {
            Toast.makeText(ctx, "Update file missing", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".files", apk);
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(ctx, "Could not open installer", Toast.LENGTH_LONG).show();
        }
    }

    /** Last resort: open the URL in a browser. */
    public static void openBrowser(Context ctx, String url) {
        try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
    }

    public static int installedCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    public static String installedName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return "?"; }
    }
}
