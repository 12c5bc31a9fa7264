/*
 * Static utilities that attach a child view to a LinearLayout or FrameLayout with freshly built
 * layout params, plus a three-part string join.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/* shared helpers for adding views with layout params and joining strings */
public abstract class LayoutHelpers {
    /**
     * Width and height are pixel sizes or LayoutParams constants such as MATCH_PARENT; weight
     * shares the parent's leftover space.
     */
    public static void addWeightedView(
            int w, int h, float weight,
            LinearLayout parent, View view) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        parent.addView(view, p);
    }
    /**
     * Same behaviour as addWeightedView, kept as a second entry point.
     */
    public static void addWithParams(
            int w, int h, float weight, LinearLayout parent, View view) {
        addWeightedView(w, h, weight, parent, view);
    }
    public static void addLayoutView(
            int w, int h, FrameLayout parent, LinearLayout view) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        parent.addView(view, p);
    }

    /**
     * A null prefix makes the StringBuilder constructor throw; a null body or suffix is appended
     * as the text "null".
     */
    public static String concat3(String prefix, String body, String suffix) {
        return new StringBuilder(prefix).append(body).append(suffix).toString();
    }
}
