/*
 * Builds a map of a room's speakers: set groups the online devices (plus this device) by role,
 * turns each into a tappable card or an empty channel slot, and tags every child with a
 * unit-square position. onLayout turns those tags into pixels through ax and ay, and onDraw paints
 * the dashed ring, the listening spot and the headings behind them. The spot formula and the drawn
 * oval share the center (.5, .48) and radii .40 and .46, so speaker cards sit on the ring. A new
 * set call removes the old children before adding new ones.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Visual map of a room's speakers around the listening spot. */
public final class SpeakerMapView extends FrameLayout {
    /**
     * Channels shown for each layout name; set falls back to the "2.0" entry when the name is not
     * a key here.
     */
    static final Map<String, String[]> LAYOUTS = new LinkedHashMap<>();
    /**
     * Angle in degrees from straight ahead for each channel; spot turns it into a point on the
     * ring.
     */
    static final Map<String, Integer> POS = new LinkedHashMap<>();
    static {
        LAYOUTS.put("2.0", new String[]{"left", "right"});
        LAYOUTS.put("2.1", new String[]{"left", "right", "lfe"});
        LAYOUTS.put("3.1", new String[]{"left", "right", "center", "lfe"});
        LAYOUTS.put("5.1", new String[]{"left", "right", "center", "lfe", "surround-left", "surround-right"});
        LAYOUTS.put("7.1", new String[]{"left", "right", "center", "lfe", "surround-left", "surround-right", "rear-left", "rear-right"});
        POS.put("left", -52); POS.put("right", 52); POS.put("center", 0);
        POS.put("surround-left", -96); POS.put("surround-right", 96);
        POS.put("rear-left", -140); POS.put("rear-right", 140);
    }

    private final Ui ui;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String layout = "2.0";
    /**
     * True when the last set placed any stereo or mono device, so onDraw adds the FULL MIX
     * heading.
     */
    private boolean hasMix;

    public SpeakerMapView(Context c) { super(c); ui = new Ui(c); setWillNotDraw(false); }
    public interface OnDevice { void open(JSONObject d); }

    static void onDeviceTapped(OnDevice cb, JSONObject d, View v) { cb.open(d); }

    /**
     * myDeviceId must not be null, since equals is called on it; status maps device ids to objects
     * with err and jitter values.
     */
    public void set(String layout, JSONArray devices, String myDeviceId, JSONObject status,
            boolean interactive, OnDevice cb) {
        this.layout = layout; removeAllViews();
        String[] chans = LAYOUTS.containsKey(layout) ? LAYOUTS.get(layout) : LAYOUTS.get("2.0");
        LinkedHashMap<String, List<JSONObject>> by = new LinkedHashMap<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d == null) continue;
            boolean us = myDeviceId.equals(d.optString("id"));
            // Offline devices are dropped, except this device, which shows dimmed.
            if (!d.optBoolean("online") && !us) continue;
            // Stereo and mono roles share one "mix" group; every other role is grouped under its
            // own name, even one outside the layout.
            String ch = fullMix(d.optString("role")) ? "mix" : d.optString("role");
            by.computeIfAbsent(ch, k -> new ArrayList<>()).add(d);
        }
        // A channel with no device gets a placeholder slot; full-mix channel names never get one.
        for (String ch : chans) if (!fullMix(ch) && !by.containsKey(ch)) {
            float[] p = spot(ch); addNode(slot(ch), p[0], p[1]);
        }
        for (Map.Entry<String, List<JSONObject>> e : by.entrySet()) {
            if ("mix".equals(e.getKey())) continue;
            float[] p = spot(e.getKey()); List<JSONObject> list = e.getValue();
            for (int i = 0; i < list.size(); i++) {
                // Spreads devices of one role around the spot, .16 apart: three devices get
                // offsets -.16, 0 and +.16.
                float dx = (i - (list.size() - 1) / 2f) * .16f;
                addNode(node(list.get(i), myDeviceId, status, interactive, cb), p[0] + dx, p[1]);
            }
        }
        List<JSONObject> mix = by.get("mix"); hasMix = mix != null && !mix.isEmpty();
        if (mix != null) for (int i = 0; i < mix.size(); i++) {
            // Full-mix cards form a centered row below the ring, further apart (.30) than role
            // groups.
            float dx = (i - (mix.size() - 1) / 2f) * .30f;
            addNode(node(mix.get(i), myDeviceId, status, interactive, cb), .5f + dx, 1.08f);
        }
        requestLayout(); invalidate();
    }

    private static boolean fullMix(String r) { return "stereo".equals(r) || "mono".equals(r); }
    private static float[] spot(String ch) {
        // The sub channel sits on the left at the same low height as the full-mix row.
        if ("lfe".equals(ch)) return new float[]{0, 1.08f};
        // A role missing from POS is placed at 0 degrees, the front-center spot.
        Integer deg = POS.get(ch); if (deg == null) deg = 0;
        double r = Math.toRadians(deg);
        // Example for left at -52 degrees: sin is about -.788 and cos about .616, giving (.185,
        // .197).
        return new float[]{(float)(.5 + Math.sin(r) * .4), (float)(.48 - Math.cos(r) * .46)};
    }
    /**
     * The position is kept in the child's tag; onLayout skips any child without one.
     */
    private void addNode(View child, float x, float y) { child.setTag(new float[]{x,y}); addView(child, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
    /**
     * Maps 0..1 onto the middle 72% of the width; ay maps 0..1 onto 10%..70% of the height, so y
     * 1.08 lands near 75%.
     */
    private float ax(float x) { return (.14f + x * .72f) * getWidth(); }
    private float ay(float y) { return (.10f + y * .60f) * getHeight(); }

    /**
     * Without an exact height the view asks for the larger of 1.3 times its width and ui.px(500),
     * capped by an AT_MOST limit, and never below ui.px(320).
     */
    @Override public void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec); int h;
        int mode = MeasureSpec.getMode(hSpec);
        if (mode == MeasureSpec.EXACTLY) h = MeasureSpec.getSize(hSpec);
        else { h = Math.max(Math.round(w * 1.3f), ui.px(500)); if (mode == MeasureSpec.AT_MOST) h = Math.min(h, MeasureSpec.getSize(hSpec)); }
        setMeasuredDimension(w, Math.max(h, ui.px(320)));
        // Cards may be at most ui.px(130) wide; a spec of 0,0 leaves their height unbounded.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(ui.px(130), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,0));
    }

    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i); float[] p = (float[]) v.getTag(); if (p == null) continue;
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            // Centers the card on its point horizontally and puts its top ui.px(23) above it, half
            // of the 46 px icon, so the icon centers on the point.
            int x = Math.round(ax(p[0])) - w / 2, y = Math.round(ay(p[1])) - ui.px(23);
            // Clamps the card inside the view so edge spots like the sub channel do not get cut
            // off.
            v.layout(Math.max(0, Math.min(getWidth() - w, x)), Math.max(0, Math.min(getHeight() - h, y)),
                     Math.max(0, Math.min(getWidth() - w, x)) + w, Math.max(0, Math.min(getHeight() - h, y)) + h);
        }
    }

    @Override public void onDraw(Canvas c) {
        // The oval's radii repeat spot's .40 and .46 scaled by ax's and ay's spans, so it passes
        // through the placed spots.
        float ex = ax(.5f), ey = ay(.48f), er = getWidth() * .72f * .40f, erh = getHeight() * .60f * .46f;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(ui.px(1.5f)); paint.setColor(ui.line);
        paint.setPathEffect(new DashPathEffect(new float[]{ui.px(5), ui.px(5)}, 0));
        c.drawOval(ex - er, ey - erh, ex + er, ey + erh, paint); paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Ui.alpha(ui.accent, .25f)); c.drawCircle(ex, ey, ui.px(16), paint);
        paint.setColor(ui.accent); c.drawCircle(ex, ey, ui.px(7), paint);
        paint.setColor(ui.muted); paint.setTextSize(ui.px(11)); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(android.graphics.Typeface.DEFAULT);
        c.drawText("listening spot", ex, ey + ui.px(30), paint);
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); paint.setLetterSpacing(.08f);
        c.drawText(("Front \u00b7 " + layout).toUpperCase(Locale.US), getWidth() / 2f, ui.px(16), paint);
        if (hasMix) c.drawText("FULL MIX", getWidth() / 2f, ay(1.08f) - ui.px(32), paint);
        paint.setLetterSpacing(0);
    }

    /**
     * Builds one device card: a role icon, the name with "(you)" for this device, the role label,
     * a delay and volume line, and a sync line.
     */
    private View node(JSONObject d, String me, JSONObject st, boolean live, OnDevice cb) {
        String id = d.optString("id"); boolean you = me.equals(id); boolean online = d.optBoolean("online"); boolean play = d.optBoolean("play", true);
        LinearLayout col = ui.col(); col.setGravity(Gravity.CENTER_HORIZONTAL); col.setPadding(ui.px(4),ui.px(2),ui.px(4),ui.px(2)); col.setMinimumWidth(ui.px(104));
        if (!online) col.setAlpha(.5f);
        col.addView(ico(RoomUi.roleShort(d.optString("role")), you, !play, false));
        TextView name = ui.text((d.optString("name", "Device"))+(you?" (you)":""), 12, ui.text, true); name.setGravity(Gravity.CENTER); name.setMaxWidth(ui.px(110)); ui.ellipsize(name, 1); col.addView(name);
        TextView kind = ui.muted(RoomUi.roleLabel(d.optString("role")), 10.5f); kind.setGravity(Gravity.CENTER); kind.setSingleLine(true); col.addView(kind);
        // Only positive delays get a "+"; volume defaults to 1, shown as 100%.
        String rtLine = !play ? "sound off" : ((d.optDouble("delayMs") > 0 ? "+" : "") + RoomUi.num(d.optDouble("delayMs")) + " ms \u00b7 " + Math.round(d.optDouble("volume", 1) * 100) + "%");
        TextView rt = ui.mono(rtLine, 10, ui.muted); rt.setGravity(Gravity.CENTER); rt.setSingleLine(true); col.addView(rt);
        JSONObject s = st == null ? null : st.optJSONObject(id);
        // Sync error is shown as |err| plus jitter: err -3.4 and jitter 2 give "sync ±5 ms"; a
        // missing status or null err shows an ellipsis.
        String sync = !online ? "offline" : (s == null || s.isNull("err")) ? "\u2026" : String.format(Locale.US, "sync \u00b1%.0f ms", Math.abs(s.optDouble("err")) + s.optDouble("jitter", 0));
        TextView syncText = ui.mono(sync, 10, ui.muted); syncText.setGravity(Gravity.CENTER); syncText.setSingleLine(true); col.addView(syncText);
        // Cards react to taps only when set was called with interactive true.
        if (live) { col.setBackground(ui.ripple(ui.round(0, 12, 0), true)); col.setOnClickListener(x -> onDeviceTapped(cb, d, x)); }
        return col;
    }

    /**
     * Dimmed placeholder for a channel that has no device, labeled with the channel's role name
     * and "empty".
     */
    private View slot(String ch) {
        LinearLayout col = ui.col(); col.setGravity(Gravity.CENTER_HORIZONTAL); col.setAlpha(.6f); col.addView(ico(RoomUi.roleShort(ch), false, false, true));
        TextView t = ui.muted(RoomUi.roleLabel(ch)+"\nempty", 10.5f); t.setGravity(Gravity.CENTER); col.addView(t); return col;
    }
    /**
     * Round 46 px role badge: this device gets the accent fill, an empty slot the muted style, and
     * a device with sound off struck-through text.
     */
    private TextView ico(String glyph,boolean you,boolean off,boolean empty) {
        TextView t=ui.text(glyph,13,empty?ui.muted:you?ui.accentInk:ui.text,true); t.setGravity(Gravity.CENTER); int s=ui.px(46); t.setLayoutParams(new LinearLayout.LayoutParams(s,s));
        t.setBackground(empty?ui.round(0,999,ui.line):ui.round(you?ui.accent:(off?ui.surface2:ui.surface3),999,you?0:ui.line));
        if(off)t.setPaintFlags(t.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG); return t;
    }
}
