package tech.bellevo.syncwave;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.G_2;
import androidx.recyclerview.widget.RecyclerView;
import base.AppActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TvActivity extends AppActivity {

    public interface Pick { void got(String url); }

    private View chrome;

    private final androidx.activity.result.ActivityResultLauncher<Intent> accountLaunch =
            registerForActivityResult(new G_2(7), result -> refilter());
    private RecyclerView list;
    private EditText search;
    private boolean hudVisible;
    private final Adapter adapter = new Adapter();
    private TextView osd;
    private LinearLayout bottomBar;
    private boolean lean;
    private boolean muted;
    private boolean topOnly;
    private Ui ui;
    private FrameLayout videoBox;

    private final ExecutorService logoIo = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, logoQueue);

    public interface OnBitmap { void got(Bitmap bm); }

    private void logo(final String url, final OnBitmap out, final Object token, final ImageView iv, final int size) {
        // This overload passes no miss callback, so a missing URL just leaves the view as it was.
        logo(url, out, token, iv, size, null);
    }

    /** Centers its single child and scales it down so it fits the box. */
    public static final class FitBox extends FrameLayout {
        public FitBox(Context c) { super(c); }
        @Override public void onMeasure(int wSpec, int hSpec) {
            int W = MeasureSpec.getSize(wSpec), H = MeasureSpec.getSize(hSpec);
            setMeasuredDimension(W, H);
            if (getChildCount() == 0) return;
            View cur = getChildAt(0);
            // The child may be as wide as the box but gets unlimited height, so its natural height
            // shows up here and is then scaled down.
            cur.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Both ratios use at least 1 as the divisor, so a child measured at zero size cannot
            // divide by zero. The min with 1f means the child is only ever shrunk, never enlarged.
            // For example, a 300x200 box holding a 300x400 child gives sy=0.5 and sx=1, so s=0.5.
            float sy = H / (float) Math.max(1, cur.getMeasuredHeight());
            float sx = W / (float) Math.max(1, cur.getMeasuredWidth());
            float s = Math.min(1f, Math.min(sy, sx));
            // The pivot is the child's center, to match the centering in onLayout. An oversized
            // child is then shrunk into view, not off to one side.
            cur.setPivotX(cur.getMeasuredWidth()  / 2f);
            cur.setPivotY(cur.getMeasuredHeight() / 2f);
            cur.setScaleX(s);
            cur.setScaleY(s);
        }
        @Override public void onLayout(boolean ch, int l, int t, int r, int b) {
            if (getChildCount() == 0) return;
            View cur = getChildAt(0);
            int cw = cur.getMeasuredWidth(), ch2 = cur.getMeasuredHeight();
            // The offsets use the unscaled measured size, so they go negative when the child is
            // larger than the box. A 400-tall child in a 200-tall box gets top=-100, and scaling
            // by 0.5 around its center brings it back to 0..200.
            int left = ((r - l) - cw) / 2;
            int top  = ((b - t) - ch2) / 2;
            cur.layout(left, top, left + cw, top + ch2);
        }
    }

    public final class Adapter extends RecyclerView.Adapter<Holder> {
        private Adapter() {}

        @Override public int getItemCount() { return TvActivity.getShown(TvActivity.this).size(); }

        private Holder createLeanHolder() {
            LinearLayout root = ui.col(); root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
            RecyclerView.LayoutParams _rlp = new RecyclerView.LayoutParams(ui.px(150), ViewGroup.LayoutParams.MATCH_PARENT);
            _rlp.rightMargin = ui.px(10); root.setLayoutParams(_rlp);
            root.setFocusable(true); root.setClickable(true);
            ImageView logo = new ImageView(TvActivity.this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackground(ui.round(0xFF20263D, 10, 0));
            logo.setPadding(ui.px(6), ui.px(6), ui.px(6), ui.px(6));
            SyncLoader loader = new SyncLoader(TvActivity.this, 1); root.addView(TvActivity.createLogoBox(TvActivity.this, logo, loader, 56), Ui.lp(ui.px(56), ui.px(56)));
            TextView name = ui.ellipsize(ui.text("", 13, Color.WHITE, true), 2);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(name, ui.margins(Ui.fillW(), 0, 6, 0, 0));
            TextView sub = ui.ellipsize(ui.muted("", 11), 1); sub.setGravity(Gravity.CENTER_HORIZONTAL); sub.setTextColor(0xFFA3A9BF);
            root.addView(sub, Ui.fillW());
            TextView badge = ui.text("", 10, ui.bad, true); badge.setVisibility(View.GONE);
            ImageButton star = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 1, null);
            star.setVisibility(View.GONE);
            Holder h = new Holder(root, logo, loader, name, sub, badge, star);
            root.setOnClickListener(v -> { if (h.ch != null) TvActivity.runPlay(TvActivity.this, h.ch); });
            root.setOnLongClickListener(v -> { if (h.ch != null) TvActivity.runChannelOptions(TvActivity.this, h.ch); return true; });
            // The tile is repainted on every focus change, because the bind only paints it once.
            root.setOnFocusChangeListener((v, f) -> { if (h.ch == null) return; boolean cur = h.ch == TvActivity.getPlaying(TvActivity.this) || (TvActivity.getPlaying(TvActivity.this) != null && h.ch.key().equals(TvActivity.getPlaying(TvActivity.this).key())); paintLeanTile(root, cur, f); });
            return h;
        }

        private void paintLeanTile(View v, boolean cur, boolean foc) {
            // Focus outranks the current channel, which outranks the normal look. The stroke width
            // follows the same order: 3, 2, 1.
            int fill = foc ? 0xFF3A1216 : (cur ? 0xFF2A1013 : 0xFF161B2E);
            int stroke = foc ? 0xFFFF4D57 : (cur ? 0xFFE50914 : 0xFF2A3150);
            GradientDrawable bg = ui.round(fill, 14, 0);
            bg.setStroke(ui.px(foc?3:(cur?2:1)), stroke);
            v.setBackground(bg);
        }

        @Override public Holder onCreateViewHolder(ViewGroup p, int vt) {
            // The view type is ignored. Which kind of holder is built depends on the lean flag at
            // creation time.
            if (TvActivity.isLean(TvActivity.this)) return createLeanHolder();
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.px(8), ui.px(8), ui.px(4), ui.px(8));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = ui.px(6); row.setLayoutParams(lp);

            ImageView logo = new ImageView(TvActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackground(ui.round(ui.surface2, 10, 0));
            logo.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
            SyncLoader loader = new SyncLoader(TvActivity.this, 1);
            row.addView(TvActivity.createLogoBox(TvActivity.this, logo, loader, 48),
                    ui.margins(Ui.lp(ui.px(48), ui.px(48)), 0, 0, 12, 0));

            LinearLayout col = ui.col();
            TextView name = ui.ellipsize(ui.text("", 14.5f, ui.text, true), 1);
            TextView sub = ui.ellipsize(ui.muted("", 12), 1);
            col.addView(name, Ui.fillW());
            col.addView(sub, Ui.fillW());
            views.LayoutHelper.addWeighted(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, row, col);

            TextView badge = ui.text("Not working", 10.5f, ui.bad, true);
            badge.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
            badge.setBackground(ui.round(Ui.alpha(ui.bad, 0.12f), 999, 0));
            row.addView(badge, ui.margins(Ui.wrap(), 6, 0, 2, 0));

            ImageButton star = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 40, null);
            row.addView(star);

            Holder h = new Holder(row, logo, loader, name, sub, badge, star);
            row.setOnClickListener(v -> {
                if (h.ch != null) TvActivity.runPlay(TvActivity.this, h.ch);
            });
            row.setOnLongClickListener(v -> {
                if (h.ch != null) TvActivity.runChannelOptions(TvActivity.this, h.ch);
                return true;
            });
            star.setOnClickListener(v -> {
                if (h.ch != null) TvActivity.runToggleFav(TvActivity.this, h.ch);
            });
            return h;
        }

        @Override public void onBindViewHolder(Holder h, int pos) {
            final IptvStore.Channel c = (IptvStore.Channel) TvActivity.getShown(TvActivity.this).get(pos);
            // ch is set before anything else, so the click listeners always act on the channel
            // bound last.
            h.ch = c;
            // A channel counts as playing when it is the same object or has an equal key. A
            // reloaded channel with the same key therefore stays highlighted.
            boolean playing = c == TvActivity.getPlaying(TvActivity.this) || (TvActivity.getPlaying(TvActivity.this) != null && c.key().equals(TvActivity.getPlaying(TvActivity.this).key()));
            boolean dead = TvActivity.isChannelBroken(TvActivity.this, c);
            boolean fav = TvActivity.getFavs(TvActivity.this).contains(c.key());

            // Lean tiles return early because their badge and star are created hidden and never
            // shown.
            if (TvActivity.isLean(TvActivity.this)) {
                paintLeanTile(h.itemView, playing, h.itemView.isFocused());
                h.name.setText(c.name + (fav ? " \u2665" : "") + (c.featured ? " \u2605" : ""));
                h.sub.setText((pos + 1) + " \u00b7 " + (dead ? "Not working" : c.group));
                h.name.setAlpha(dead ? 0.55f : 1f);
                TvActivity.runBindLogo(TvActivity.this, h, c); return;
            }

            GradientDrawable bg = ui.round(playing ? Ui.alpha(0xFFE50914, 0.10f) : ui.surface, 14,
                    playing ? 0xFFE50914 : ui.line);
            h.itemView.setBackground(ui.ripple(bg, true));

            h.name.setText(c.name + (c.featured ? " \u2605" : ""));
            h.sub.setText((pos + 1) + " \u00b7 " + c.group
                    + (TvActivity.countryOf(TvActivity.this, c).isEmpty() ? "" : " \u00b7 " + TvActivity.countryOf(TvActivity.this, c))
                    + (dead && c.err != null ? " \u00b7 " + c.err : ""));

            h.name.setAlpha(dead ? 0.55f : 1f);
            h.badge.setVisibility(dead ? View.VISIBLE : View.GONE);

            h.star.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star);
            h.star.setColorFilter(fav ? ui.warn : ui.muted);

            TvActivity.runBindLogo(TvActivity.this, h, c);
        }

    }

    public final class Holder extends RecyclerView.ViewHolder {
        /**
         * ch stays null until the first bind, and the listeners ignore clicks while it is null.
         */
        IptvStore.Channel ch;
        boolean waiting;
        final ImageView logo;
        final SyncLoader loader;
        final TextView name;
        final TextView sub;
        final TextView badge;
        final ImageButton star;

        public Holder(View view, ImageView logo, SyncLoader loader, TextView name, TextView sub, TextView badge,
                ImageButton star) {
            super(view);
            this.logo = logo;
            this.loader = loader;
            this.name = name;
            this.sub = sub;
            this.badge = badge;
            this.star = star;
        }
    }

    private boolean chromeVisible = true;
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private String query = "";

    private void applySearch(String q, boolean resetScroll) {
        // The stored query is trimmed and lowercased with Locale.ROOT, and null becomes an empty
        // string. The field text keeps its original case.
        query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        // The field is rewritten only when its text differs, and the cursor is then moved to the
        // end. Without this check, each call would reset the cursor while the user types.
        if (search != null && !search.getText().toString().equals(q == null ? "" : q.trim())) {
            search.setText(q == null ? "" : q.trim());
            search.setSelection(search.getText().length());
        }
        paintClearSearch();
        if (lean) setLeanChrome(true, false);
        // The list is refiltered before the scroll reset and the OSD, because both read shown.
        refilter();
        if (resetScroll && list != null) {
            list.f0(0);
            if (lean && !shown.isEmpty()) {
                // This is posted because the list has no child views until the next layout pass.
                list.post(() -> { View v = list.getChildAt(0); if (v != null) v.requestFocus(); });
            }
        }
        // q cannot be null here, because a non-empty query comes only from a non-null q.
        if (!query.isEmpty()) osd("Search \u00b7 " + shown.size() + " channels\n\u201c" + q.trim() + "\u201d");
        armAutoHide();
    }

    private void logo(final String url, final OnBitmap cb, final Object token, final ImageView iv, final int size, final Runnable onMiss) {
        // The token tag is set before any early return, so the view always carries the token of
        // its latest request, even on a miss.
        iv.setTag(R.id.tv_logo_tag, token);
        if (url == null || url.isEmpty()) { if (onMiss != null) onMiss.run(); return; }
        Bitmap hit = CoverArt.cachedThumb(url);
        // A cache hit runs the callback at once on the calling thread, not on logoIo.
        if (hit != null) { cb.got(hit); return; }
        // If the executor rejects the task, neither the callback nor onMiss runs, and the view
        // keeps whatever it showed before.
        try { logoIo.execute(() -> fetchLogo(token, iv, url, size, cb, onMiss)); } catch (RejectedExecutionException ignored) {}
    }

    private void openAccount(String start) {
        Intent it = new Intent(this, AccountActivity.class);
        if (start != null) it.putExtra("start", start);
        accountLaunch.launch(it);
    }

    private void setLeanChrome(boolean show, boolean focusList) {
        // topOnly is always cleared, whether the chrome is shown or hidden.
        chromeVisible = show; topOnly = false;
        // The HUD is hidden whenever the chrome is shown.
        if (show && hudVisible) { showHud(false, false); }
        if (chrome != null) chrome.setVisibility(show ? View.VISIBLE : View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Focus goes to the list or the video box so that it never stays on a view that was just
        // hidden.
        if (show && focusList && list != null) list.requestFocus();
        else if (!show && videoBox != null) videoBox.requestFocus();
        armAutoHide();
    }

}
