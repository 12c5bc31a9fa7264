package tech.bellevo.syncwave;

import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

/* small text and number helpers shared by the screens */
public final class JsFormat {
    private JsFormat() {}

    // pre + n + post, e.g. "Media level 80%".
    public static String wrap(int n, String pre, String post) {
        return pre + n + post;
    }

    /* the row helpers of LayoutHelpers, with the string and easing helpers the views use */
    public static final class RowLayoutHelper extends LayoutHelpers {
        private RowLayoutHelper() {}

        public static void addWeighted(int w, int h, float weight, LinearLayout parent, View child) {
            addWeightedView(w, h, weight, parent, child);
        }

        // The field text without surrounding spaces.
        public static String textOf(TextView t) {
            return t.getText().toString().trim();
        }

        public static String join(String a, String b) {
            return a + b;
        }

        public static String concat(String a, String b) {
            return a + b;
        }

        public static String concat(StringBuilder sb, String a, String b) {
            return sb.append(a).append(b).toString();
        }

        public static String joinParts(StringBuilder sb, String a, String b) {
            return sb.append(a).append(b).toString();
        }

        public static String appendCount(StringBuilder sb, int n, String s) {
            return sb.append(n).append(s).toString();
        }

        public static String countLabel(int n, String s) {
            return n + s;
        }

        public static String withCode(int n, String pre, String post) {
            return pre + n + post;
        }

        // Moves base towards target by the fraction k of the gap between target and cur.
        public static double glide(double target, double cur, double k, double base) {
            return base + (target - cur) * k;
        }

        // Covers the part (one - decay) of delta, starting from base.
        public static float ease(float one, float decay, float delta, float base) {
            return base + delta * (one - decay);
        }

        // The start value moved by d whole ranges.
        public static double dragTo(double max, double min, double d, double start) {
            return start + d * (max - min);
        }
    }
}
