/*
 * Text view that, when a theme boolean allows it, also applies a line height taken from each text
 * appearance it is given. setTextAppearance reads the appearance's attributes and asks
 * getFirstDimensionPixelSize for the first set dimension among two indices. That helper resolves
 * theme attribute references along the way.
 */
package textstyle;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import compatwidget.CompatTextView;
import styleables.Styleables;
import themeattrs.ThemeAttrs;

public final class LineHeightTextView extends CompatTextView {


    @Override
    public final void setTextAppearance(final Context context, final int resId) {
        super.setTextAppearance(context, resId);
            // Theme flag deciding whether the text appearance's line height is applied.
            boolean [] isLetterLineHeightActive = new boolean[1];
            isLetterLineHeightActive[0] = ThemeAttrs.resolveBoolean(context, 2130969659, true);
            if (isLetterLineHeightActive[0]) {
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(resId, Styleables.textAppearance);
                int letterSpacingAttr = 1;
                int lineHeightAttr = 2;

                // Index 1 is tried before index 2; for example, with index 1 unset and index 2 at
                // 20px, the line height becomes 20. A result of -1 leaves the line height
                // unchanged, while 0 counts as found and is applied.
                int lineHeightPx = getFirstDimensionPixelSize(this.getContext(), typedArray, letterSpacingAttr, lineHeightAttr);
                typedArray.recycle();
                if (lineHeightPx >= 0) {
                    setLineHeight(lineHeightPx);
                }
            }
    }


    /**
     * Returns the first non-negative dimension found at the given indices, resolving theme
     * attribute references; -1 if none is set.
     */
    public static int getFirstDimensionPixelSize(
            final Context c, TypedArray typedArray, final int... indices) {
        int result = -1;
        for (int index = 0; index < indices.length && result < 0; ++index) {
            final int attr = indices[index];
            TypedValue value = new TypedValue();
            // A value of type TYPE_ATTRIBUTE refers to a theme attribute whose id is in
            // value.data, so it is looked up in the current theme instead of read directly.
            if (typedArray.getValue(attr, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
                TypedArray a = c.getTheme().obtainStyledAttributes(new int[] {value.data});
                result = a.getDimensionPixelSize(0, -1);
                a.recycle();
            } else {
                result = typedArray.getDimensionPixelSize(attr, -1);
            }
        }
        return result;
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
