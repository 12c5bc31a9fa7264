package tech.bellevo.syncwave;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device crash capture and hand-sent bug reports: save the report, ask, send.
 * A file survives; a log line doesn't.
 *
 * Three sources, one drawer:
 *   - uncaught exceptions in this process (an uncaughtExceptionHandler that writes the stack
 *     and then hands over to the previous handler, which must still run),
 *   - the system's own record of how the OS ended us in the last life: ANRs and native
 *     crashes, read from ApplicationExitInfo,
 *   - "Report a bug", for the wrong-but-not-crashed rest.
 */
final class BugReport {
    /**
     * Preference holding the timestamp of the newest system exit already handled. The default "0"
     * means exits have never been read on this install.
     */
    private static final String SEEN = "bug.exitSeen";
    /**
     * Caps in characters. A stack keeps its first 32 KiB and a log keeps its last 48 KiB.
     */
    private static final int MAX_STACK = 32 * 1024, MAX_LOG = 48 * 1024;

    private BugReport() {}

    // --- capture ---------------------------------------------------

    /** Wrap the default handler: save the crash, then let the previous handler run. */
    public static void install(Context ctx) {
        Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Everything is caught inside, so a failure while saving never stops the previous handler
        // from running.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter(); e.printStackTrace(new PrintWriter(sw));
                JSONObject r = make(app, "crash", sw.toString());
                r.put("thread", t.getName());
                r.put("log", appLog());
                save(app, r);
            } catch (Throwable ignored) {}
            // With no previous handler, nothing else runs after the report is saved.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /** Current screen, best-effort — lets a report say where the user was. */
    static volatile String screen = "";

    private static JSONObject make(Context ctx, String kind, String stack) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("kind", kind);
        r.put("at", System.currentTimeMillis());
        // This keeps the head, where the exception and its top frames are.
        r.put("stack", stack.length() > MAX_STACK ? stack.substring(0, MAX_STACK) : stack);
        r.put("versionCode", BuildConfig.VERSION_CODE);
        r.put("versionName", BuildConfig.VERSION_NAME);
        r.put("platform", BuildConfig.PLATFORM);
        r.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("screen", screen);
        return r;
    }

    // --- queue -----------------------------------------------------

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "bugs"); d.mkdirs(); return d;
    }

    /** Newest first, so the one just written is the dialog that opens. */
    static int compareNewestFirst(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }

    static boolean acceptJsonName(File dir, String n) { return n.endsWith(".json"); }

    private static void save(Context ctx, JSONObject r) throws IOException, JSONException {
        // The file is named by the report's millisecond timestamp, so two reports with the same
        // "at" overwrite each other. Ordering goes by lastModified, not by name.
        File f = new File(dir(ctx), r.getLong("at") + ".json");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(r.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // --- system exit reasons --------------------------------------

    /** Only exits newer than the last one seen are reported, so one crash does not become a
     *  report on every launch after it. */
    @TargetApi(30)
    private static void readSystemExits(Context ctx) {
        if (Build.VERSION.SDK_INT < 30) return;
        // newest starts at seen, so the stored mark never moves backwards.
        long seen = Long.parseLong(Prefs.get(ctx, SEEN, "0")), newest = seen;
        try {
            for (ApplicationExitInfo x : ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0)) {
                // This is updated before the skips below, so the first run still learns the
                // baseline from exits it does not report.
                newest = Math.max(newest, x.getTimestamp());
                boolean crash = x.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE;
                boolean anr = x.getReason() == ApplicationExitInfo.REASON_ANR;
                if (seen == 0) continue;            // first ever run: record the baseline, report nothing
                // An exit with exactly the stored timestamp counts as already seen.
                if (x.getTimestamp() <= seen) continue;
                if (!crash && !anr) continue;
                String stack = (crash ? "Native crash: " : "App not responding: ") + x.getDescription();
                if (anr) try (InputStream in = x.getTraceInputStream()) {
                    if (in != null) stack += "\n\n" + head(in);
                }
                JSONObject r = make(ctx, crash ? "native" : "anr", stack);
                r.put("at", x.getTimestamp());       // the process that died, not this one
                save(ctx, r);
            }
        } catch (Exception ignored) {}
        // This is stored even when the loop throws, with whatever newest reached. On the first run
        // it stores the later of the newest exit and now. For example, exits at 1000 and 1200 with
        // seen 0 store max(1200, now).
        Prefs.put(ctx, SEEN, String.valueOf(Math.max(newest, seen == 0 ? System.currentTimeMillis() : newest)));
    }

    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while (o.size() < MAX_STACK && (n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toString("UTF-8");
    }

    // --- log tail ---------------------------------------------------

    /** Recent warnings and errors of this process, read with a time budget rather than
     *  waiting on the reader forever. */
    private static String appLog() {
        final StringBuilder sb = new StringBuilder();
        // Daemon thread, so a reader still stuck after the timeout cannot keep the process alive.
        Thread t = new Thread(() -> readLogcat(sb), "sw-bug-log");
        t.setDaemon(true); t.start();
        // Waits at most 1.5 s. Whatever was read by then is used.
        try { t.join(1500); } catch (InterruptedException ignored) {}
        // The reader thread may still be appending after the join times out.
        synchronized (sb) {
            // Keeps the newest end. For example, a 60 KiB tail becomes its last 48 KiB.
            return sb.length() > MAX_LOG ? sb.substring(sb.length() - MAX_LOG) : sb.toString();
        }
    }

    static void readLogcat(StringBuilder sb) {
        try {
            // -d dumps and exits, -t 400 takes the last 400 lines, --pid limits output to this
            // process, and *:W keeps only warnings and above.
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "400",
                    "--pid=" + android.os.Process.myPid(), "*:W"});
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String ln;
                while ((ln = r.readLine()) != null) synchronized (sb) { sb.append(ln).append('\n'); }
            } finally {
                p.getErrorStream().close(); p.getOutputStream().close();
                p.destroy();
            }
        } catch (Exception ignored) {}
    }

    // --- ask -------------------------------------------------------

    /** At most one dialog at a time, however many reports are pending. */
    static boolean asking;

    /** Manual report. */
    public static void byHand(Activity a) {
        if (asking) return;
        try { ask(a, make(a, "report", ""), null); } catch (Exception ignored) {}
    }

    /** Newest first, with the pile capped at KEEP files. */
    public static void offer(Activity a) {
        if (asking) return;
        // Read first, so new ANR and native reports join the pile before it is sorted and trimmed.
        readSystemExits(a);
        File[] fs = dir(a).listFiles(BugReport::acceptJsonName);
        if (fs == null || fs.length == 0) return;
        Arrays.sort(fs, BugReport::compareNewestFirst);
        // Anything past the KEEP newest files is deleted unasked.
        for (int i = KEEP; i < fs.length; i++) fs[i].delete();
        try {
            // Only the newest file is asked about. The rest wait for later calls.
            ask(a, new JSONObject(new String(Files.readAllBytes(fs[0].toPath()), StandardCharsets.UTF_8)), fs[0]);
        } catch (Exception e) { fs[0].delete(); }   // a report we cannot read is not asked about again
    }

    private static final int KEEP = 3;

    private static void ask(Activity a, JSONObject r, File file) {
        // Cleared only by the dismiss listener below.
        asking = true;
        // A null file marks a manual report, which has nothing on disk.
        boolean byHand = file == null;
        Ui ui = new Ui(a);
        Modal m = Modal.make(a, byHand ? "Report a bug" : "SyncWave stopped unexpectedly",
                byHand ? "Tell us what went wrong." : "Help fix it by sending this report.");
        m.body.addView(ui.muted("Sent with it: what went wrong, your phone's model, the app's version"
                + " and its recent log. No music, passwords or account details.", 12.5f));
        EditText note = ui.input(byHand ? "What happened?" : "What were you doing? (optional)", "");
        note.setSingleLine(false); note.setMinLines(3); note.setGravity(Gravity.TOP);
        m.body.addView(note, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        TextView detail = ui.muted(r.optString("stack")
                + (r.optString("log").isEmpty() ? "" : "\n\n" + r.optString("log")), 10);
        detail.setVisibility(View.GONE);
        if (!byHand) {
            TextView seen = ui.text("See what's sent", 13, ui.text, true);
            seen.setPadding(0, ui.px(10), 0, ui.px(6));
            seen.setOnClickListener(v -> toggleStack(detail, v));
            m.body.addView(seen);
            m.body.addView(detail, Ui.fillW());
        }
        // An array so the lambdas can change it. It blocks a second send while one is in flight.
        boolean[] busy = {false};
        // However the dialog closes, the next report may ask again.
        m.dialog.setOnDismissListener(d -> asking = false);
        // Declining deletes the saved report, so it is never offered again.
        m.button("Not now", 2, () -> { if (file != null) file.delete(); m.dismiss(); });
        m.button("Send report", 0, () -> {
            if (busy[0]) return;
            String n = Inputs.Text.read(note);
            if (byHand && n.isEmpty()) { App.toast(a, "Say what happened first"); return; }
            busy[0] = true;
            Context ctx = a.getApplicationContext();
            new Thread(() -> {
                boolean ok = false;
                try {
                    r.put("note", n);
                    // Runs here, off the UI thread, because appLog can block for up to 1.5 s.
                    if (byHand) r.put("log", appLog());     // the tail at send time
                    new Api(Prefs.server(ctx), Prefs.deviceId(ctx), Prefs.name(ctx)).post("/bug-report", r);
                    ok = true;
                } catch (Exception ignored) {}
                boolean sent = ok;
                // The dialog and toasts must be touched on the UI thread.
                a.runOnUiThread(() -> finishSend(busy, sent, ctx, file, m));
            }, "sw-bug-send").start();
        });
        m.show();
    }

    static void toggleStack(TextView detail, View seen) {
        detail.setVisibility(detail.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    static void finishSend(boolean[] busy, boolean ok, Context ctx, File file, Modal m) {
        // Cleared so the same dialog can send again.
        busy[0] = false;
        if (!ok) {
            App.toast(ctx, "Couldn't send the report. Check your connection");
            // A manual report's dialog stays open with its note, so the user can retry.
            if (file != null) m.dismiss();   // keep it for the next attempt
            return;
        }
        if (file != null) file.delete();     // sent: the file is spent
        App.toast(ctx, "Report sent. Thank you");
        m.dismiss();
    }
}
