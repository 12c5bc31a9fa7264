/*
 * Builds themed Android views and drawables in code for the app's screens. The constructor
 * captures the context, the display density and the active DjSkin theme, then resolves every color
 * token once through col(int), so all widgets made by one instance share those colors and a later
 * skin change needs a new instance. Sizes passed in are dp or sp and go through px() before
 * reaching the framework. Widgets compose the drawable helpers: round() and brand() give fills,
 * focusable() adds the focused halo, and ripple() wraps that in touch feedback, which button(),
 * chip() and similar methods set as backgrounds.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

import androidx.core.content.ContextCompat;

/**
 * Theme-aware view helpers shared across screens. Colors come from the active DjSkin theme when
 * there is one, otherwise from the app's color resources.
 */
final class Ui {
    /** Button kinds for button() and small(). */
    static final int PRIMARY = 0;
    /**
     * NORMAL and any kind value not listed here get the bordered surface fill in button().
     */
    static final int NORMAL = 1;
    static final int GHOST = 2;
    static final int DANGER = 3;
    static final int SOFT = 4;

    /**
     * Context used to create every view and to resolve colors, themes and icons.
     */
    final Context c;
    /**
     * Pixels per dp from the display metrics; px() multiplies by it, so at density 2.0 a 12dp
     * radius becomes 24 pixels.
     */
    final float dp;

    // Color tokens, resolved once at construction.
    final int bg, surface, surface2, surface3, line, accent, accentInk, accentSoft, text, muted,
            good, warn, bad;

    // The active DJ skin's colors, or null to use the color resources.
    private final DjSkin.Theme skin;

    public Ui(Context context) {
        this.c = context;
        dp = context.getResources().getDisplayMetrics().density;
        // skin must be assigned before the first col(int) call, because col reads it; read
        // earlier, it would still be null and every token would take the fallback path even with a
        // skin active.
        skin = DjSkin.theme(context);
        bg = col(R.color.bg);
        surface = col(R.color.surface);
        surface2 = col(R.color.surface2);
        surface3 = col(R.color.surface3);
        line = col(R.color.line);
        accent = col(R.color.accent);
        accentInk = col(R.color.accent_ink);
        accentSoft = col(R.color.accent_soft);
        text = col(R.color.text);
        muted = col(R.color.muted);
        good = col(R.color.good);
        warn = col(R.color.warn);
        bad = col(R.color.bad);
    }

    // region tokens + layout

    /** Resolve a color resource; while a DJ skin is active, the colors it defines come from the skin. */
    public int col(int id) {
        // Only the thirteen ids below are overridden by the skin; good, warn, bad and every other
        // id always take the fallback path.
        if (skin != null) {
            if (id == R.color.bg) return skin.bg;
            if (id == R.color.surface) return skin.surface;
            if (id == R.color.surface2) return skin.surface2;
            if (id == R.color.surface3) return skin.surface3;
            if (id == R.color.line) return skin.line;
            if (id == R.color.accent) return skin.accent;
            if (id == R.color.accent_ink) return skin.accentInk;
            if (id == R.color.accent_soft) return skin.accentSoft;
            if (id == R.color.text) return skin.text;
            if (id == R.color.muted) return skin.muted;
            if (id == R.color.grad1) return skin.grad1;
            if (id == R.color.grad2) return skin.grad2;
            if (id == R.color.grad3) return skin.grad3;
        }
        // Without a skin, or for ids the skin does not define, the result comes from ContextCompat.getColor with
        // this context and id.
        return ContextCompat.getColor(c, id);
    }

    /**
     * Rounds to the nearest pixel: 1.5dp at density 2.75 is 4.125, giving 4; anything under half a
     * pixel rounds to 0.
     */
    public int px(float v) {
        return Math.round(v * dp);
    }

    /**
     * Width and height are raw pixels or the MATCH_PARENT/WRAP_CONTENT constants; no dp conversion
     * happens here, unlike gap() and margins().
     */
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams wrap() {
        return lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams fillW() {
        return lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Zero width plus a weight lets a horizontal LinearLayout share leftover space by weight.
     */
    public static LinearLayout.LayoutParams weight(float w) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    public LinearLayout.LayoutParams margins(LinearLayout.LayoutParams p, float l, float t, float r, float b) {
        // Converts the four dp margins with px() and changes the given params in place, returning
        // the same object for chaining.
        p.setMargins(px(l), px(t), px(r), px(b));
        return p;
    }

    public static FrameLayout.LayoutParams frame(int w, int h, int gravity) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        p.gravity = gravity;
        return p;
    }

    /**
     * Overloads col(int): with no arguments it builds a vertical LinearLayout instead of resolving
     * a color.
     */
    public LinearLayout col() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public LinearLayout row() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centered vertically so icons and text of different heights line up.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public View gap(float widthDp, float heightDp) {
        View v = new View(c);
        // Both sizes are dp converted with px(); the spacer draws nothing.
        v.setLayoutParams(lp(px(widthDp), px(heightDp)));
        return v;
    }
    // endregion

    // region drawables

    /** Rounded rectangle drawable: a fill plus an optional 1dp border (skipped when stroke is 0). */
    public GradientDrawable round(int fill, float radiusDp, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(px(radiusDp));
        // The border is one dp but never thinner than one pixel: at density 0.4, px(1) rounds to 0
        // and Math.max raises it to 1.
        if (stroke != 0) g.setStroke(Math.max(1, px(1)), stroke);
        return g;
    }

    /** Horizontal brand gradient (grad1 - grad2 - grad3). */
    public GradientDrawable brand(float radiusDp) {
        // Colors run left to right and are looked up through col(int) on every call, so a skin's
        // grad1..grad3 replace the resource gradient.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { col(R.color.grad1), col(R.color.grad2), col(R.color.grad3) });
        g.setCornerRadius(px(radiusDp));
        return g;
    }

    /** The color with its alpha replaced by [alpha] (0..1). */
    public static int alpha(int argb, float alpha) {
        // Alpha is scaled to 0..255 and rounded: 0.12 gives 30.6, so 31; the RGB channels are
        // kept.
        return Color.argb(Math.round(alpha * 255f), Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    /** The accent focus halo: a translucent accent wash inside an accent ring, shown only while
     *  focused. `masked` makes it an oval; otherwise it is a 12dp rounded rectangle. */
    public Drawable focusRing(boolean masked) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(masked ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        // An oval ignores corner radius, so the radius is set only for the rectangle.
        if (!masked) g.setCornerRadius(px(12));
        g.setColor(alpha(accent, 0.12f));
        g.setStroke(px(3), accent);
        // Nothing is drawn when unfocused.
        StateListDrawable sd = new StateListDrawable();
        // StateListDrawable takes the first matching entry, and the empty state set matches
        // everything, so the focused entry must come first or the halo would never show.
        sd.addState(new int[] { android.R.attr.state_focused }, g);
        sd.addState(new int[] {}, new ColorDrawable(0));
        return sd;
    }

    /** Wrap [base] so a focused view draws the accent halo over it. The halo follows the base's own
     *  corner radius when it is a GradientDrawable. */
    public Drawable focusable(Drawable base) {
        // The radius is read before the null check; a null base is not a GradientDrawable, so it
        // gets the 12dp default.
        float radius = (base instanceof GradientDrawable)
                ? ((GradientDrawable) base).getCornerRadius()
                : px(12);
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(alpha(accent, 0.10f));
        ring.setCornerRadius(radius);
        ring.setStroke(px(3), accent);
        StateListDrawable sd = new StateListDrawable();
        // A transparent placeholder keeps the layer list and the unfocused entry non-null when no
        // base is given.
        if (base == null) base = new ColorDrawable(0);
        // Focused: the base with the 3dp ring and 10% accent wash layered on top; as in
        // focusRing(), this entry must precede the catch-all.
        sd.addState(new int[] { android.R.attr.state_focused },
                new LayerDrawable(new Drawable[] { base, ring }));
        sd.addState(new int[] {}, base);
        return sd;
    }

    /** Ripple feedback over focusable(base), using `text` at low alpha. `masked` bounds the ripple
     *  by a 12dp rounded shape. */
    public Drawable ripple(Drawable base, boolean masked) {
        // The mask only gives a shape: its opaque white is never drawn and just bounds the ripple
        // to 12dp corners; with masked false no mask is passed.
        return new RippleDrawable(ColorStateList.valueOf(alpha(text, 0.16f)), focusable(base),
                masked ? round(0xFFFFFFFF, 12f, 0) : null);
    }
    // endregion

    // region widgets

    /** Small uppercase pill label. */
    public TextView badge(CharSequence s, int fg, int bg) {
        // A 999dp radius exceeds half the label height, so the ends are fully round; the border is
        // the foreground color at 35% alpha.
        TextView v = text(s, 11, fg, true);
        v.setAllCaps(true);
        v.setLetterSpacing(0.04f);
        v.setPadding(px(8), px(2), px(8), px(2));
        v.setBackground(round(bg, 999, alpha(fg, 0.35f)));
        return v;
    }

    public TextView text(CharSequence s, float sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(s);
        // Size is in sp so it follows the user's font scale.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        // Non-bold text keeps the TextView's default typeface.
        if (bold) v.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        return v;
    }

    public TextView title(CharSequence s) {
        return text(s, 17, text, true);
    }

    public TextView muted(CharSequence s, float sp) {
        return text(s, sp, muted, false);
    }

    /** Caps [v] at [maxLines] and truncates the rest with an ellipsis. */
    public TextView ellipsize(TextView v, int maxLines) {
        v.setMaxLines(maxLines);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    /** Monospace label with an explicit size + color. */
    public TextView mono(CharSequence s, float sp, int color) {
        TextView v = text(s, sp, color, false);
        // The monospace typeface replaces whatever text() set; bold is never applied here.
        v.setTypeface(Typeface.MONOSPACE);
        return v;
    }

    /** Themed, single-line text field. */
    public EditText input(String hint, String initial) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setText(initial);
        e.setTextColor(text);
        e.setHintTextColor(muted);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setSingleLine(true);
        tech.bellevo.syncwave.RecentSearches.inline(e);
        e.setPadding(px(12), px(10), px(12), px(10));
        // Rounded surface field with a hairline border.
        e.setBackground(round(surface, 10, line));
        e.setMinHeight(px(44));
        return e;
    }

    /** Text button of the given kind. A nonzero icon leads the label. */
    public TextView button(CharSequence s, int icon, int kind, View.OnClickListener l) {
        // Label color: white on PRIMARY's gradient, bad for DANGER, text for every other kind.
        TextView b = text(s, 14, kind == PRIMARY ? 0xFFFFFFFF
                : kind == DANGER ? bad : text, true);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setMinHeight(px(42));
        b.setPadding(px(14), 0, px(14), 0);
        // Fill by kind: PRIMARY the brand gradient, GHOST transparent, SOFT accentSoft, and
        // NORMAL, DANGER or an unknown kind the surface with a line border.
        Drawable fill = kind == PRIMARY ? brand(10)
                : kind == GHOST ? round(0x00000000, 10, 0)
                : kind == SOFT ? round(accentSoft, 10, 0)
                : round(surface, 10, line);
        // ripple() wraps the fill in focusable(), so every button gets the focus halo at the
        // fill's 10dp radius.
        b.setBackground(ripple(fill, true));
        if (icon != 0) {
            // mutate() gives this drawable its own state, so setTint does not recolor other users
            // of the same icon resource.
            Drawable d = ContextCompat.getDrawable(c, icon).mutate();
            // SOFT tints the icon accent while its label stays text; other kinds match the label
            // color.
            d.setTint(kind == PRIMARY ? 0xFFFFFFFF
                    : (kind == DANGER ? bad : (kind == SOFT ? accent : text)));
            // setCompoundDrawables draws at these explicit 18dp bounds rather than the drawable's
            // intrinsic size.
            d.setBounds(0, 0, px(18), px(18));
            b.setCompoundDrawables(d, null, null, null);
            b.setCompoundDrawablePadding(px(8));
        }
        b.setOnClickListener(l);
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /** Compact variant of [#button] without an icon. */
    public TextView small(CharSequence s, int kind, View.OnClickListener l) {
        // button() must run first; the size, height and padding set afterwards replace its 14sp,
        // 42dp and 14dp values.
        TextView b = button(s, 0, kind, l);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setMinHeight(px(34));
        b.setPadding(px(11), 0, px(11), 0);
        return b;
    }

    /** Filter chip — a tappable, single-line option. The selected chip fills with the accent;
     *  unselected sit on the surface with a hairline border. */
    public TextView chip(CharSequence s, boolean selected, View.OnClickListener l) {
        // Inside this method `c` is the TextView and shadows the Context field; selected chips get
        // bold accentInk text.
        TextView c = text(s, 13, selected ? accentInk : text, selected);
        c.setGravity(Gravity.CENTER);
        c.setSingleLine(true);
        c.setMinHeight(px(32));
        c.setPadding(px(12), 0, px(12), 0);
        // Both fills are pill-shaped, and focusable() reads that radius so the focus ring matches.
        c.setBackground(ripple(
                selected ? round(accent, 999, 0) : round(surface, 999, line), true));
        c.setOnClickListener(l);
        return c;
    }

    /** Square tappable icon with a borderless ripple and the accent focus halo as foreground.
     *  `border` is the icon tint. */
    public ImageButton icon(int drawableId, String desc, int border, float size, View.OnClickListener l) {
        ImageButton b = new ImageButton(c);
        b.setImageResource(drawableId);
        b.setContentDescription(desc);
        // Tooltips need API 26.
        if (Build.VERSION.SDK_INT >= 26) b.setTooltipText(desc);
        // The `border` argument becomes the icon tint for every state.
        b.setImageTintList(ColorStateList.valueOf(border));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The borderless selectable background is looked up in the context's theme; the focus halo
        // goes in the foreground so it draws over it.
        TypedValue v = new TypedValue();
        c.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, v, true);
        b.setBackgroundResource(v.resourceId);
        b.setForeground(focusRing(true));
        // This local `dp` shadows the density field and holds pixels: padding is 24% of the size
        // on each side, so a 48dp button at density 2 gets px(11.52) = 23 pixels.
        int dp = px(size * 0.24f);
        b.setPadding(dp, dp, dp, dp);
        // The square size is set as LinearLayout params, so adding the button to a LinearLayout
        // without params keeps it.
        b.setLayoutParams(new LinearLayout.LayoutParams(px(size), px(size)));
        b.setOnClickListener(l);
        return b;
    }

    /** Selectable list row: rounded surface, accent-tinted when [selected]. */
    public LinearLayout item(boolean selected) {
        LinearLayout row = row();
        row.setPadding(px(12), px(10), px(8), px(10));
        row.setMinimumHeight(px(58));
        // Selected rows use accentSoft with a 60% accent border; others use surface with the line
        // border.
        row.setBackground(round(selected ? accentSoft : surface, 14,
                selected ? alpha(accent, 0.6f) : line));
        // fillW() gives LinearLayout params, so the row spans the parent's width with 4dp vertical
        // margins.
        ViewGroup.MarginLayoutParams lp = fillW();
        lp.setMargins(0, px(4), 0, px(4));
        row.setLayoutParams(lp);
        return row;
    }

    /** Title + subtitle stack inside a weighted column. The title is capped at two lines and the
     *  subtitle, shown only when non-empty, at three. */
    public LinearLayout itemText(CharSequence title, CharSequence sub) {
        LinearLayout col = col();
        col.addView(ellipsize(text(title, 15, text, false), 2));
        // A null or empty subtitle adds no view, leaving the title alone in the column.
        if (sub != null && sub.length() > 0)
            col.addView(ellipsize(muted(sub, 12.5f), 3));
        // Zero width with weight 1, so the column takes the row's remaining width and pushes later
        // children to the end.
        col.setLayoutParams(weight(1));
        return col;
    }

    /** Segmented control: a row of tappable options, [selected] filled with the accent. */
    public LinearLayout seg(String[] labels, int selected, final IntConsumer onPick) {
        LinearLayout row = row();
        // An out-of-range selected index highlights no option; an empty labels array yields only
        // the padded background.
        row.setBackground(round(surface2, 10, line));
        row.setPadding(px(3), px(3), px(3), px(3));
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // `c` shadows the Context field here; the selected option gets bold accentInk text on
            // an 8dp accent fill.
            TextView c = text(labels[i], 13, idx == selected ? accentInk : text, idx == selected);
            c.setGravity(Gravity.CENTER);
            c.setPadding(px(12), px(6), px(12), px(6));
            if (idx == selected) c.setBackground(round(accent, 8, 0));
            // Each option's listener is an IntConsumerClick holding onPick and that option's
            // index, with 1 as its last argument.
            c.setOnClickListener(new IntConsumerClick(onPick, idx, 1));
            row.addView(c, wrap());
        }
        return row;
    }

    /** Click handler for a seg() option: reports the option's index to the picker. */
    public static void onSegClick(IntConsumer onPick, int index, View view) {
        // The view is ignored; only the index reaches onPick.
        segClicked(onPick, index, view);
    }

    private static void segClicked(IntConsumer onPick, int index, View view) {
        // A null onPick throws NullPointerException here.
        onPick.accept(index);
    }

    /** A labelled value: small muted label stacked over the given view. */
    public LinearLayout field(String label, View value) {
        LinearLayout f = col();
        TextView lab = muted(label, 12.5f);
        lab.setPadding(0, 0, 0, px(5));
        f.addView(lab);
        // The value stretches to the column's width; the whole field then gets full-width params
        // with 8dp vertical margins.
        f.addView(value, fillW());
        ViewGroup.MarginLayoutParams lp = fillW();
        lp.setMargins(0, px(8), 0, px(8));
        f.setLayoutParams(lp);
        return f;
    }

    /** Note card; [warn] tints it with the warning color. */
    public View note(CharSequence s, boolean warn) {
        TextView n = text(s, 13, warn ? text : muted, false);
        n.setPadding(px(12), px(10), px(12), px(10));
        // `this.warn` is the warning color field, shadowed by the boolean parameter; warning notes
        // use a 14% wash of it, others surface2, neither with a border.
        n.setBackground(round(warn ? alpha(this.warn, 0.14f) : surface2, 10, 0));
        ViewGroup.MarginLayoutParams lp = fillW();
        lp.setMargins(0, px(8), 0, px(8));
        n.setLayoutParams(lp);
        return n;
    }

    /** A themed 1px divider. */
    public View divider() {
        View v = new View(c);
        v.setBackgroundColor(line);
        // At least one pixel tall even where px(1) rounds to 0.
        v.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, px(1))));
        return v;
    }

    /** Centered empty-state heading with a muted hint below. */
    public View empty(String head, String hint) {
        LinearLayout col = col();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(px(20), px(36), px(20), px(36));
        TextView h = text(head, 16, text, true);
        // The column centers each line horizontally and each TextView also centers its own wrapped
        // text.
        h.setGravity(Gravity.CENTER);
        TextView hi = muted(hint, 14);
        hi.setGravity(Gravity.CENTER);
        hi.setPadding(0, px(6), 0, 0);
        col.addView(h);
        col.addView(hi);
        return col;
    }
    // endregion
}
