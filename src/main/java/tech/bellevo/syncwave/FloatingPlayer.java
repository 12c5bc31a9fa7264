/*
 * Keeps a single round overlay window above other apps that shows the open room's cover art inside
 * a progress ring, plus a trash target that appears only while the bubble is dragged. The static
 * show and hide methods build the singleton lazily and attach or detach its window. While the
 * window is attached, a 500 ms tick on the main looper repaints from RoomSession.current() and
 * detaches the window once the session is gone. A tap opens RoomActivity; dropping on the trash
 * hides the bubble until hide() is called; dropping anywhere else snaps it to the nearer side and
 * stores the position in Prefs.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Floating mini-player over other apps. Not shown on TV. Requires the user to
 * grant "Display over other apps".
 */
final class FloatingPlayer {

    /**
     * Bubble diameter in dp. The constructor converts it to pixels and uses it for both window
     * dimensions.
     */
    private static final int SIZE_DP = 64;
    /**
     * Shared by every instance, so the tick and art that arrives from the loader thread both run
     * on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context ctx;
    private final Ui ui;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final Bubble bubble;
    private final TextView trash;
    private final WindowManager.LayoutParams trashLayoutParams;

    private String artKey = ""; // race guard for the async album-art load

    private FloatingPlayer(Context ctx) {
        this.ctx = ctx;
        ui = new Ui(ctx);
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // Overlay window type: TYPE_APPLICATION_OVERLAY from API 26, and TYPE_PHONE on older
        // releases.
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int size = ui.px(SIZE_DP);
        // NOT_FOCUSABLE so the bubble never steals keyboard focus from the app beneath.
        layoutParams = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The stored side "1", which is also the default, places the bubble 8 dp from the right
        // edge; any other number places it 8 dp from the left. A non-numeric stored value makes
        // parseInt throw, and show() then gives up because it catches construction failures.
        boolean right = Integer.parseInt(Prefs.get(ctx, "bubble.right", "1")) == 1;
        layoutParams.x = right ? dm.widthPixels - size - ui.px(8) : ui.px(8);
        // Clamps the stored y between 80 dp and the screen height minus three bubble sizes, with a
        // default of one third of the height. For example, at height 2400 px and density 2, the
        // size is 128, the default is 800 and the allowed range is 160 to 2016. If the lower bound
        // is above the upper bound, Math.max lets the 80 dp value win.
        layoutParams.y = Math.max(ui.px(80),
                Math.min(dm.heightPixels - size * 3,
                        Integer.parseInt(Prefs.get(ctx, "bubble.y", String.valueOf(dm.heightPixels / 3)))));

        bubble = new Bubble(ctx);

        trash = ui.text("\u2715", 22f, Color.WHITE, true);
        trash.setGravity(Gravity.CENTER);
        trash.setBackground(ui.round(Ui.alpha(Color.BLACK, 0.6f), 999f, Ui.alpha(Color.WHITE, 0.5f)));
        // NOT_TOUCHABLE lets touches pass through the trash target, so the bubble's own drag keeps
        // receiving them. The target is centred horizontally, 56 dp above the bottom.
        trashLayoutParams = new WindowManager.LayoutParams(ui.px(56), ui.px(56), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        trashLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        trashLayoutParams.y = ui.px(56);
    }

    private static FloatingPlayer instance;
    /**
     * Static, so it outlives any instance. Only hide() clears it, and until then show() returns at
     * once.
     */
    private static boolean dismissed; // user dragged it to the trash this session

    /** True when floating over other apps is possible (permission granted). */
    public static boolean allowed(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    /** Opens the system page where the user grants overlay permission. */
    public static void askPermission(Context ctx) {
        try {
            // NEW_TASK is needed because the context passed in need not be an activity. If no
            // settings screen can handle the intent, the exception is swallowed.
            ctx.startActivity(new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + ctx.getPackageName()))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
    }

    /** Shows the floating player if allowed, switched on and a room is open. */
    public static void show(Context ctx) {
        if (App.isTv() || dismissed || !allowed(ctx)) return;
        if (!"1".equals(Prefs.get(ctx, "bubble.on", "1"))) return;
        RoomSession session = RoomSession.current();
        if (session == null || session.isClosed()) return;
        // Built from the application context so the singleton does not keep the caller's activity
        // alive. If construction fails, instance stays null and the next show() tries again.
        if (instance == null) {
            try {
                instance = new FloatingPlayer(ctx.getApplicationContext());
            } catch (Exception failure) {
                instance = null;
                return;
            }
        }
        // Runs even when the window is already attached, which restarts the tick.
        instance.attach();
    }

    /** Removes the floating player and clears an earlier dismissal. */
    public static void hide() {
        dismissed = false;
        if (instance != null) instance.detach();
    }

    private void attach() {
        // Only the first attach adds the window and plays the pop-in from 0.4 scale and zero alpha
        // over 180 ms. If addView fails, the method returns before the tick is posted.
        if (bubble.getParent() == null) {
            try {
                windowManager.addView(bubble, layoutParams);
            } catch (Exception e) {
                return; // give up quietly
            }
            bubble.setScaleX(0.4f);
            bubble.setScaleY(0.4f);
            bubble.setAlpha(0f);
            bubble.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(180)
                    .start();
        }
        // Removing before posting keeps repeated show() calls from stacking several concurrent
        // tick loops.
        mainHandler.removeCallbacks(tick);
        mainHandler.post(tick);
    }

    private void detach() {
        // Stops the tick first so it cannot repaint or repost after removal. The trash is removed
        // as well in case detach happens in the middle of a drag.
        mainHandler.removeCallbacks(tick);
        showTrash(false);
        if (bubble.getParent() != null) {
            try {
                windowManager.removeView(bubble);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void showTrash(boolean show) {
        // The parent checks make adding or removing the trash idempotent, so repeated calls with
        // the same value do nothing.
        if (show && trash.getParent() == null) {
            try {
                windowManager.addView(trash, trashLayoutParams);
            } catch (Exception e) {
                // ignore
            }
        }
        if (!show && trash.getParent() != null) {
            try {
                windowManager.removeView(trash);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void open() {
        RoomSession session = RoomSession.current();
        // NEW_TASK is required when starting from the application context. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing RoomActivity forward instead of stacking a new one.
        Intent intent = new Intent(ctx, RoomActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (session != null) intent.putExtra("room", session.roomId);
        try {
            ctx.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    // ---- tick ----

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            RoomSession session = RoomSession.current();
            // When there is no open session, the tick detaches the window and does not repost
            // itself, which ends the loop.
            if (session == null || session.isClosed()) {
                detach();
                return;
            }
            paint(session);
            mainHandler.postDelayed(this, 500);
        }
    };

    private void paint(RoomSession session) {
        Track track = session.track();
        JSONObject playback = session.playback();

        // Duration: the track's value, falling back to the player's when unknown.
        double duration = track == null ? 0 : track.duration;
        if (duration <= 0 && track != null) {
            long playerDuration = PlayerHolder.get(ctx).player.getDuration();
            if (playerDuration > 0) duration = playerDuration / 1000.0;
        }
        // Progress is position divided by duration, clamped to the range 0 to 1. For example, 90 s
        // of a 180 s track gives 0.5, which draws a half-circle arc; an unknown duration gives 0.
        bubble.frac = duration > 0
                ? (float) Math.max(0, Math.min(1, session.position() / duration)) : 0f;
        // Playing only when the playback object explicitly has paused set to false and a track
        // exists. A missing paused key counts as paused.
        bubble.playing = playback != null && !playback.optBoolean("paused", true)
                && track != null;
        bubble.invalidate();

        // Album art — remote thumbs load off-thread; generated covers render inline.
        String thumb = track == null ? null : track.thumb();
        // The key is the thumb URL, "gen:" plus the id for a generated cover, or empty without a
        // track. An unchanged key skips all art work, so the 500 ms tick does not reload the
        // image.
        String key = track == null ? "" : (thumb != null ? thumb : "gen:" + track.id);
        if (key.equals(artKey)) return;
        artKey = key;
        // With no track, a white music icon is drawn on the brand-coloured circle, padded by 16
        // dp.
        if (track == null) {
            bubble.art.setImageResource(R.drawable.ic_music);
            bubble.art.setColorFilter(Color.WHITE);
            bubble.art.setBackground(ui.brand(999f));
            int pad = ui.px(16);
            bubble.art.setPadding(pad, pad, pad, pad);
            return;
        }
        // Undoes the colour filter and padding that the no-track branch leaves behind.
        bubble.art.clearColorFilter();
        bubble.art.setPadding(0, 0, 0, 0);
        // Shows a cached thumb when there is one; otherwise a cover rendered at 128 px is shown
        // until a download finishes.
        Bitmap cached = thumb == null ? null : CoverArt.cachedThumb(thumb);
        bubble.art.setImageBitmap(cached != null ? cached : CoverArt.render(track, 128));
        if (thumb != null && cached == null) {
            // Starts one loader thread each time the key changes. applyArt later checks the result
            // against artKey.
            new Thread(() -> loadThumb(thumb, key), "sw-bubble-art").start();
        }
    }

    private void loadThumb(String url, String key) {
        Bitmap thumb = CoverArt.loadThumb(url);
        // A null result leaves the rendered cover in place. A successful result is posted back
        // because views may only be touched on the main thread.
        if (thumb != null) mainHandler.post(() -> applyArt(key, thumb));
    }

    private void applyArt(String key, Bitmap thumb) {
        // Drops results for a track that is no longer shown. For example, if track A's thumb
        // arrives after the switch to B, artKey holds B's key and A's bitmap is ignored.
        if (key.equals(artKey)) bubble.art.setImageBitmap(thumb);
    }

    static void setArt(FloatingPlayer fp, String key, Bitmap thumb) { fp.applyArt(key, thumb); }

    static void loadThumb(FloatingPlayer fp, String url, String key) { fp.loadThumb(url, key); }

    // ---- the bubble view ----

    public final class Bubble extends FrameLayout {
        /**
         * Inset 5 dp inside the bubble so that the progress ring is drawn around the art rather
         * than over it.
         */
        final ImageView art;
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * frac (0 to 1) and playing are written by paint() on each tick and read in dispatchDraw.
         */
        float frac;
        boolean playing;

        /**
         * Raw screen coordinates and the window position at touch-down. The drag moves the window
         * by the finger's offset from these values.
         */
        private float downX, downY;
        private int startX, startY;
        private boolean moved;
        private final int slop;

        public Bubble(Context ctx) {
            super(ctx);
            setWillNotDraw(false);
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            setElevation(ui.px(8));
            setBackground(ui.round(ui.surface, 999f, 0));
            // Oval outline so the elevation shadow is round rather than square.
            setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(android.view.View view, android.graphics.Outline outline) {
                    // Round shadow.
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });

            art = new ImageView(ctx);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clipping to the oval outline turns the square bitmap into a circle.
            art.setClipToOutline(true);
            art.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(android.view.View view, android.graphics.Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            LayoutParams artParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int inset = ui.px(5);
            artParams.setMargins(inset, inset, inset, inset);
            addView(art, artParams);

            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeCap(Paint.Cap.ROUND);
            ring.setStrokeWidth(ui.px(3));
            setContentDescription("SyncWave player. Tap to open the room");
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas); // children (the art)
            // The inset of 1 dp plus half the stroke keeps the 3 dp stroke inside the view's
            // bounds. At density 2 this is 2 + 3 = 5 px.
            float inset = ui.px(1) + ring.getStrokeWidth() / 2f;
            RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
            ring.setColor(Ui.alpha(ui.line, 0.9f));
            // First draws a full circle as the track, then draws the progress arc clockwise from
            // 12 o'clock (-90°) over 360 × frac degrees. The arc uses the accent colour while
            // playing and the muted colour otherwise.
            canvas.drawArc(bounds, 0, 360, false, ring);
            ring.setColor(playing ? ui.accent : ui.muted);
            canvas.drawArc(bounds, -90, 360 * frac, false, ring);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the window itself moves during the drag, so
                    // coordinates relative to the view would shift under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    moved = false;
                    animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A drag begins only after the finger moves past the touch slop, and the trash
                    // appears at that moment. Smaller movement still counts as a tap.
                    if (!moved && Math.hypot(dx, dy) > slop) {
                        moved = true;
                        showTrash(true);
                    }
                    if (moved) {
                        layoutParams.x = startX + Math.round(dx);
                        layoutParams.y = startY + Math.round(dy);
                        try {
                            windowManager.updateViewLayout(this, layoutParams);
                        } catch (Exception ignored) {
                        }
                        // The trash grows to 1.25 scale while the bubble's centre is within range
                        // of it.
                        trash.setScaleX(overTrash() ? 1.25f : 1f);
                        trash.setScaleY(overTrash() ? 1.25f : 1f);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                    // A drop on the trash dismisses the bubble; a drag that ends elsewhere snaps
                    // it; an UP without movement opens the room. A CANCEL without movement only
                    // restores the scale.
                    boolean intoTrash = moved && overTrash();
                    showTrash(false);
                    if (intoTrash) {
                        dismissed = true;
                        detach();
                        App.toast(ctx, "Floating player hidden until you open SyncWave again");
                    } else if (moved) {
                        snap();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        open();
                    }
                    return true;
            }
            return false;
        }

        private boolean overTrash() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Both centres are in screen pixels. The trash centre is derived from its bottom
            // gravity, its y offset and half its 56 dp size. For example, at 1080×2400 px and
            // density 2: trashY = 2400 − 112 − 56 = 2232, and a hit needs a distance under 144 px.
            float cx = layoutParams.x + getWidth() / 2f;
            float cy = layoutParams.y + getHeight() / 2f;
            float trashX = dm.widthPixels / 2f;
            float trashY = dm.heightPixels - trashLayoutParams.y - ui.px(28);
            return Math.hypot(cx - trashX, cy - trashY) < ui.px(72);
        }

        private void snap() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The side is whichever half of the screen holds the bubble's centre. y is clamped
            // between 40 dp and the height minus the bubble minus 80 dp, which is a different
            // range from the constructor's clamp. Both values are saved so that the next
            // construction restores the position.
            boolean right = layoutParams.x + getWidth() / 2f > dm.widthPixels / 2f;
            int targetX = right ? dm.widthPixels - getWidth() - ui.px(8) : ui.px(8);
            int targetY = Math.max(ui.px(40),
                    Math.min(dm.heightPixels - getHeight() - ui.px(80), layoutParams.y));
            int fromX = layoutParams.x;
            int fromY = layoutParams.y;
            Prefs.put(ctx, "bubble.right", right ? "1" : "0");
            Prefs.put(ctx, "bubble.y", String.valueOf(targetY));

            android.animation.ValueAnimator animator =
                    android.animation.ValueAnimator.ofFloat(0f, 1f).setDuration(220);
            // The overshoot lets x swing slightly past the edge before settling; y uses min(1, t),
            // so it never overshoots.
            animator.setInterpolator(new android.view.animation.OvershootInterpolator(0.8f));
            animator.addUpdateListener(step -> {
                float t = (float) step.getAnimatedValue();
                layoutParams.x = Math.round(fromX + (targetX - fromX) * t);
                layoutParams.y = Math.round(fromY + (targetY - fromY) * Math.min(1f, t));
                // Skips the window update if the bubble was detached while the animation was still
                // running.
                if (getParent() != null) {
                    try {
                        windowManager.updateViewLayout(this, layoutParams);
                    } catch (Exception ignored) {
                    }
                }
            });
            animator.start();
        }
    }
}
