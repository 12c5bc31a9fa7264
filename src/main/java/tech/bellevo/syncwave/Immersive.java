package tech.bellevo.syncwave;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class Immersive {

    private Immersive() {}

    /**
     * Pad the view clear of the display cutout and the status and navigation
     * bars, with the keyboard inset at the bottom.
     */
    public static void pad(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, Immersive::padNavInsets);
    }

    /**
     * Pads clear of the display cutout only. The keyboard inset is applied only while the view's
     * window has focus, and navBottom reports 0 for this view.
     */
    public static void padFixed(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, Immersive::padFixedInsets);
    }

    /**
     * Pad a footer clear of the system navigation bar. The footer's own
     * paddings are captured once, then the navigation-bar inset is added on
     * top of the bottom one.
     */
    public static void padFooter(View v) {
        // Resting paddings are captured on the first call only. Later calls reuse them, so the
        // navigation-bar inset is never added on top of an earlier one.
        if (!(v.getTag(R.id.footer_pad_base) instanceof int[])) {
            v.setTag(R.id.footer_pad_base, new int[] {
                    v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), v.getPaddingBottom()
            });
        }
        ViewCompat.setOnApplyWindowInsetsListener(v, Immersive::padFooterInsets);
        // Asks for an inset pass now rather than waiting for the next dispatch, so the footer is
        // padded at once.
        ViewCompat.requestApplyInsets(v);
    }

    /**
     * Inset listener for footers: keep the resting paddings captured by
     * padFooter, adding the system navigation-bar height to the bottom padding.
     */
    static WindowInsetsCompat padFooterInsets(View v,
                                                      WindowInsetsCompat insets) {
        androidx.core.graphics.Insets nav =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        int[] pad = (int[]) v.getTag(R.id.footer_pad_base);
        // For example, a resting bottom of 12 with a navigation bar of 48 gives a bottom padding
        // of 60.
        v.setPadding(pad[0], pad[1], pad[2], pad[3] + nav.bottom);
        return insets;
    }

    /**
     * The system navigation-bar height most recently stored on {@code v} by
     * {@link #pad} ({@code 0} after {@link #padFixed}), or {@code 0} if no
     * inset listener has run.
     */
    public static int navBottom(View v) {
        Object tag = v.getTag(R.id.nav_inset_bottom);
        return tag instanceof Integer ? (Integer) tag : 0;
    }

    /**
     * Show a dialog with the system bars hidden. The dialog window is kept
     * not focusable while it is shown and the bars are hidden, then made
     * focusable again.
     */
    public static void show(Dialog dialog) {
        Window w = dialog.getWindow();
        // Without a window there is nothing to configure, so the dialog is shown as is.
        if (w == null) {
            dialog.show();
            return;
        }
        // The flag is cleared only after the bars are hidden, so the dialog takes input once the
        // bars are hidden.
        w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The layout-params call below is only made on API 28 and later.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
        dialog.show();
        View decor = w.getDecorView();
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(w, decor);
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void apply(Activity activity) {
        // Content draws behind the system bars, so views must pad themselves with pad, padFixed or
        // padFooter.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        applyDisplayCutoutMode(activity);

        View decor = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(activity.getWindow(), decor);
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars come back for a moment on a swipe, then hide again.
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private static void applyDisplayCutoutMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    static WindowInsetsCompat padNavInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets cutout =
                insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        androidx.core.graphics.Insets status =
                insets.getInsets(WindowInsetsCompat.Type.statusBars());
        androidx.core.graphics.Insets ime =
                insets.getInsets(WindowInsetsCompat.Type.ime());
        androidx.core.graphics.Insets nav =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        // Each side takes the larger inset, e.g. cutout left 0 and navigation left 48 gives 48.
        // The bottom follows only the keyboard, and the navigation height is stored for navBottom
        // instead.
        v.setPadding(
                Math.max(cutout.left, nav.left),
                Math.max(status.top, cutout.top),
                Math.max(cutout.right, nav.right),
                ime.bottom);
        v.setTag(R.id.nav_inset_bottom, nav.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    static WindowInsetsCompat padFixedInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets cutout =
                insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        androidx.core.graphics.Insets ime =
                insets.getInsets(WindowInsetsCompat.Type.ime());
        v.setPadding(
                cutout.left,
                cutout.top,
                cutout.right,
                v.hasWindowFocus() ? ime.bottom : 0);
        v.setTag(R.id.nav_inset_bottom, 0);
        return insets;
    }
}
