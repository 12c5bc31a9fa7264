package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroller for the song list. A draggable handle rides the right edge of the
 * list; grabbing it jumps the list to that point and shows a label bubble
 * next to a slim track. The owner supplies the labels through {@link Labels},
 * so it stays decoupled from any adapter.
 *
 * <p>The owner calls {@link #attach}; the view then stays in sync with list
 * scrolling and only takes touches while its handle is held.</p>
 */
final class SongScroller extends View {

    /** The owner provides the index: a label per position plus a hook. */
    public interface Labels {
        /** Number of indexed rows. */
        int count();
        /** The label shown for index {@code pos}, or null. */
        String at(int pos);
        /** Called when a drag starts. */
        void opening();
    }

    private final Ui ui;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final int accent;

    private RecyclerView list;
    private Labels labels;
    /**
     * Only scrolling sets this while the handle is up. While it is held, only seekTo sets it.
     */
    private float frac;             // 0..1 position tracked from list scroll
    private boolean held;           // user is dragging
    private String letter = "";     // current bubble label

    public SongScroller(Context c, int accentColor) {
        super(c);
        ui = new Ui(c);
        accent = accentColor;
        setContentDescription("Scroll bar. Drag to move through the songs");
    }

    private float handleH() { return ui.px(46); }

    /** Wire to the list + index. Tracks scrolling; the bar hides itself for short lists. */
    public void attach(RecyclerView rv, Labels lab) {
        list = rv;
        labels = lab;
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView v, int dx, int dy) {
                // While dragging, the drag owns frac. Scroll callbacks from the jump it triggers
                // would otherwise pull the handle away from the finger.
                if (held) return;
                float f = readFrac();
                if (f != frac) { frac = f; invalidate(); }
            }
        });
    }

    /** 0..1 of the list's scroll range (top..bottom), from the layout manager. */
    private float readFrac() {
        if (list == null || !(list.getLayoutManager() instanceof LinearLayoutManager) || labels == null)
            return 0;
        int count = labels.count();
        LinearLayoutManager llm = (LinearLayoutManager) list.getLayoutManager();
        int first = llm.findFirstVisibleItemPosition();
        int last = llm.findLastVisibleItemPosition();
        int visible = Math.max(1, last - first + 1);
        // At the first row, or when every row fits on screen, the handle stays at the top.
        if (first <= 0 || count <= visible) return 0;
        // Worked example: 100 rows with 10 visible and first at 45 gives 45 / 90 = 0.5.
        return Math.min(1f, first / (float) (count - visible));
    }

    private boolean shown() {
        // Lists of 20 rows or fewer get no bar, and touches pass straight through.
        return labels != null && labels.count() > 20;
    }

    @Override public void onDraw(Canvas c) {
        if (!shown()) return;
        float w = getWidth(), h = getHeight();
        float margin = ui.px(4);
        float trackW = ui.px(held ? 6 : 4);
        float trackTop = ui.px(4), trackBot = h - ui.px(4);
        float hh = handleH();

        // Track.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x22FFFFFF);
        r.set(w - margin - trackW, trackTop, w - margin, trackBot);
        c.drawRoundRect(r, trackW / 2, trackW / 2, paint);

        // Handle.
        float travel = (trackBot - trackTop) - hh;
        // The handle's top runs from trackTop at frac 0 to trackBot - hh at frac 1, so it never
        // overhangs the track.
        float hy = trackTop + frac * travel;
        paint.setColor(accent);
        r.set(w - margin - trackW, hy, w - margin, hy + hh);
        c.drawRoundRect(r, trackW / 2, trackW / 2, paint);

        // Big label bubble while dragging.
        if (held && !letter.isEmpty()) {
            float bub = ui.px(60);
            // The bubble centres on the handle's middle but is clamped to stay fully inside the
            // view.
            float by = Math.max(bub / 2, Math.min(h - bub / 2, hy + hh / 2));
            float bx = w - margin - trackW - ui.px(14) - bub;
            paint.setColor(accent);
            r.set(bx, by - bub / 2, bx + bub, by + bub / 2);
            c.drawRoundRect(r, ui.px(16), ui.px(16), paint);
            paint.setColor(0xFFFFFFFF);
            paint.setFakeBoldText(true);
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels longer than two characters get smaller text so they fit the bubble.
            paint.setTextSize(ui.px(letter.length() > 2 ? 15 : 28));
            // This offset puts the text's vertical centre, not its baseline, at by.
            float ty = by - (paint.descent() + paint.ascent()) / 2;
            c.drawText(letter, bx + bub / 2, ty, paint);
            paint.setFakeBoldText(false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves the touch to the views underneath.
        if (!shown() || list == null) return false;
        int a = e.getActionMasked();
        // Only the right edge grabs the touch; the rest of the list scrolls normally.
        switch (a) {
            case MotionEvent.ACTION_DOWN:
                // Only a press in the rightmost ui.px(34) strip starts a drag.
                if (e.getX() < getWidth() - ui.px(34)) return false;
                held = true;
                // This stops the parent list from taking over the gesture as a scroll once the
                // finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                labels.opening();
                seekTo(e.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (held) seekTo(e.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                held = false;
                invalidate();
                return true;
        }
        return false;
    }

    private void seekTo(float y) {
        float top = ui.px(4);
        float travel = Math.max(1, getHeight() - ui.px(8) - handleH());
        // The handle's centre follows the finger, clamped to 0..1. The travel has a floor of 1 so
        // it never divides by zero.
        frac = Math.max(0, Math.min(1, (y - top - handleH() / 2) / travel));
        int count = labels.count();
        // The fraction maps onto row indexes. For example, 100 rows at 0.5 gives round(49.5) = 50.
        int pos = Math.max(0, Math.min(count - 1, Math.round(frac * (count - 1))));
        if (list.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) list.getLayoutManager();
            // Jump to pos with no offset, dropping any saved anchor, then relayout.
            llm.scrollToPositionWithOffset(pos, 0);
        }
        letter = labels.at(pos);
        // A null label becomes empty, and onDraw skips the bubble for empty labels.
        if (letter == null) letter = "";
        invalidate();
    }
}
