package tech.bellevo.syncwave;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Small helpers shared by the Core tests: waiting on the main looper and finding views by text. */
final class CoreKit {
    private CoreKit() {}

    /** Forgets what App and AppConfig cached for the process, so each test starts clean. */
    static void freshStart() throws Exception {
        java.lang.reflect.Field tv = App.class.getDeclaredField("tv");
        tv.setAccessible(true);
        tv.set(null, null);
        java.lang.reflect.Field mem = AppConfig.class.getDeclaredField("mem");
        mem.setAccessible(true);
        mem.set(null, null);
        java.lang.reflect.Field checking = AppUpdate.class.getDeclaredField("checking");
        checking.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) checking.get(null)).set(false);
        BugReport.asking = false;
    }

    /** Runs the main looper (moving its clock on) until done holds, for at most 20 s. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static TextView text(View v, String prefix) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = text(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    /** The text field whose hint starts with hintPrefix. */
    static EditText edit(View v, String hintPrefix) {
        if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().startsWith(hintPrefix)) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText t = edit(((ViewGroup) v).getChildAt(i), hintPrefix);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the first view showing exactly label that takes taps (itself or a near ancestor). */
    static void click(View root, String label) {
        View v = tappable(root, label);
        if (v == null) fail("nothing to tap shows \"" + label + "\"");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tappable(View v, String label) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(label)) {
            View t = v;
            for (int up = 0; up < 3 && t != null; up++, t = t.getParent() instanceof View ? (View) t.getParent() : null)
                if (t.hasOnClickListeners()) return t;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View t = tappable(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    /** The window of the dialog shown last, or null. */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }
}
