package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The bottom mini player: a floating island that overlays the content.
 * Art → title/artist → a progress bar under the texts → a play state
 * circle. Position + status are read from the live session.
 */
final class MiniPlayerBar {
	private final Runnable onExpand;
	private final Runnable onArtToggle;
	private final Activity act;
	private final Ui ui;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Rooms already checked against their server in this process. */
	private static final Set<String> checked = Collections.synchronizedSet(new HashSet<>());

	private String roomId;
	private boolean playerMode;
	private boolean seeking;
	private String artKey = "";

	private SwipeIsland root;
	private ImageView art;
	private TextView title;
	private TextView artist;
	private SeekBar seek;
	private ImageButton play;

	/** Height of the bar, in dp. */
	static final int HEIGHT_DP = 72;

	/**
	 * Repaints every 400 ms for as long as the bar lives. A throwing paint() is swallowed so the
	 * loop still reschedules. Only stop() ends it.
	 */
	private final Runnable tick = new Runnable() { @Override public void run() {
		try { paint(); } catch (Throwable ignored) { }
		handler.postDelayed(this, 400);
	}};

	public MiniPlayerBar(Activity act) { this(act, null, null); }
	public MiniPlayerBar(Activity act, Runnable onExpand, Runnable onArtToggle) {
		this.act = act; this.ui = new Ui(act); this.onExpand = onExpand; this.onArtToggle = onArtToggle; }

	/** Duration best-known for the position scrubber: the track's own value,
	 *  else what the player engine actually measured. 0 stays 0. */
	private double duration(Track t) {
		// Example: t.duration is 0 and the engine reports 185000 ms, so this returns 185.0.
		double d = t == null ? 0 : t.duration;
		if (d <= 0 && t != null) {
			long ms = PlayerHolder.get(act).player.getDuration();
			if (ms > 0) d = ms / 1000.0;
		}
		return d;
	}

	void playTap() {
		RoomSession s = activeSession();
		if (s != null) { s.userToggle(); paint(); return; }
		expand();
	}

	void expand() {
		// A supplied expand callback replaces opening RoomActivity.
		if (onExpand != null) { onExpand.run(); return; }
		if (roomId == null) return;
		act.startActivity(new Intent(act, RoomActivity.class).putExtra("room", roomId));
	}

	/** A committed swipe: positive skips forward, negative goes back. */
	private void swiped(int dir) {
		RoomSession s = activeSession();
		// With no live session, a swipe just opens the room like a tap.
		if (s == null) { expand(); return; }
		// Skips are the host's to make; others are told so.
		if (!s.isAdmin) { App.toast(act, "Only the host can change the track"); return; }
		if (dir > 0) s.userNext(); else s.userPrev();
	}

	/** Checks a remembered room once per process. Only a 404 forgets it and
	 *  hides the bar; other failures keep the card. */
	private void verify(String id) {
		// Set.add returns false for an id already present, so each room is probed at most once.
		// The set is static, so this holds across every bar in the process.
		if (!checked.add(id)) return;
		final String server = Prefs.roomServer(act, id);
		new Thread(() -> checkRoomExists(this, server, id), "sw-mini-check").start();
	}

	// ---- relays for the dispatcher classes (former lambdas of this class) ----

	static void checkRoomExists(MiniPlayerBar bar, String server, String id) {
		try {
			new Api(server, Prefs.deviceId(bar.act), Prefs.name(bar.act)).get("/rooms/" + id);
		} catch (Api.ApiException e) {
			if (e.status == 404) {
				Prefs.removeRecentRoom(bar.act, id);
				bar.handler.post(() -> hideRoomCard(bar, id));
			}
		} catch (Exception ignored) { }
	}

	static void hideRoomCard(MiniPlayerBar bar, String id) {
		// The reply arrives later. Hide only if this bar still shows the room that
		// was probed, not one picked since.
		if (id.equals(bar.roomId)) {
			View r = bar.root;
			if (r != null) r.setVisibility(View.GONE);
		}
	}

	static void fetchThumbAndPost(MiniPlayerBar bar, String u, String k) {
		Bitmap loaded = CoverArt.loadThumb(u);
		if (loaded == null) return;
		// Only apply if the bar still shows the same track.
		bar.handler.post(() -> applyArtBitmap(bar, k, loaded));
	}

	static void applyArtBitmap(MiniPlayerBar bar, String k, Bitmap loaded) {
		// The key check drops a download that finishes after the bar has moved on to
		// another track.
		if (k.equals(bar.artKey) && bar.art != null) bar.art.setImageBitmap(loaded);
	}

	public View build() {
		RoomSession current = RoomSession.current();
		// A closed session counts as no session. The bar then falls back to a remembered room.
		roomId = current != null && !current.isClosed() ? current.roomId : null;
		// No live session — show the most recent room as an inert card that
		// re-enters on tap. Absent until the user has actually been in one.
		// A loopback hub room is only offered if this process's hub still
		// knows the room.
		if (roomId == null) {
			// The first usable entry in recentRooms wins. Loopback hub rooms that this process's
			// hub no longer holds are skipped.
			for (String r : Prefs.recentRooms(act)) {
				if (LocalHub.isHubUrl(Prefs.roomServer(act, r))
						&& Prefs.isLoopback(Prefs.roomServer(act, r))) {
					LocalHub h = LocalHub.peek();
					if (h == null || h.room(r) == null) continue;
				}
				roomId = r;
				break;
			}
		}
		// Null means no bar at all. Callers must cope with that.
		if (roomId == null) return null;
		// Only a remembered (persisted) room needs probing; a live one is ours.
		if (current == null || current.isClosed()) verify(roomId);

		root = new SwipeIsland(act);
		root.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {Ui.alpha(ui.surface2, 0.99f), Ui.alpha(ui.surface, 0.99f)});
		g.setCornerRadius(ui.px(22));
		g.setStroke(ui.px(1), Ui.alpha(ui.line, 0.90f));
		root.setBackground(g);
		root.setElevation(ui.px(14));
		root.setPadding(ui.px(10), 0, ui.px(8), 0);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setOnClickListener(v -> expand());
		root.setContentDescription("Now playing. Tap for the player, swipe for the next or previous track");

		// —— art ——
		art = new ImageView(act);
		art.setScaleType(ImageView.ScaleType.CENTER_CROP);
		art.setBackground(ui.round(ui.surface3, 14, 0));
		art.setClipToOutline(true);
		// Rounded-rect outline so the artwork square keeps rounded corners.
		art.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View v, Outline o) {
				o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ui.px(14)); }});
		art.setImageResource(R.drawable.ic_music);
		art.setContentDescription("Open player");
		art.setOnClickListener(v -> expand());
		// 12dp gap between the artwork and the texts.
		root.addView(art, ui.margins(Ui.lp(ui.px(52), ui.px(52)), 0, 0, 12, 0));

		// —— texts + progress beneath ——
		LinearLayout col = ui.col();
		col.setGravity(Gravity.CENTER_VERTICAL);
		title = ui.ellipsize(ui.text("Player", 14.5f, ui.text, true), 1);
		artist = ui.ellipsize(ui.text("Tap for player", 12f, ui.muted, false), 1);
		col.addView(title, Ui.fillW());
		col.addView(artist, Ui.fillW());

		seek = new SeekBar(act);
		// Progress is in thousandths of the duration. Example: 250 on a 200 s track seeks to 50 s.
		seek.setMax(1000);
		seek.setPadding(0, ui.px(6), 0, ui.px(2));
		seek.setProgressTintList(ColorStateList.valueOf(ui.accent));
		seek.setProgressBackgroundTintList(
				ColorStateList.valueOf(Ui.alpha(ui.line, 0.90f)));
		seek.setThumbTintList(ColorStateList.valueOf(ui.accent));
		seek.setSplitTrack(false);
		seek.setContentDescription("Position");
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStartTrackingTouch(SeekBar b) { seeking = true; }
			@Override public void onStopTrackingTouch(SeekBar b) {
				seeking = false;
				RoomSession s = activeSession();
				Track t = s == null ? null : s.track();
				double d = duration(t);
				// Seeking needs the host and a known duration. Otherwise the drag only repaints,
				// and the thumb snaps back to the live position.
				if (s != null && s.isAdmin && d > 0) {
					s.userSeek((b.getProgress() / 1000.0) * d); }
				paint(); }
			@Override public void onProgressChanged(SeekBar b, int p, boolean u) { }
		});
		col.addView(seek, ui.margins(Ui.fillW(), -4, 0, 0, 0));

		root.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// —— play state circle ——
		play = ui.icon(R.drawable.ic_play, "Play or pause", Color.WHITE, 46, v -> playTap());
		play.setBackground(ui.ripple(ui.brand(999), true));
		root.addView(play, ui.margins(Ui.wrap(), 8, 0, 0, 0));

		paint();
		// Removing first keeps a second build() from starting a second, parallel tick loop.
		handler.removeCallbacks(tick);
		handler.post(tick);
		return root;
	}

	/** Frame placement: floats at the bottom, over the content. */
	public FrameLayout.LayoutParams frameLp() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ui.px(HEIGHT_DP), Gravity.BOTTOM);
		lp.setMargins(ui.px(10), ui.px(4), ui.px(10), ui.px(6));
		return lp;
	}

	/** In-flow placement inside a vertical layout. */
	public LinearLayout.LayoutParams linearLp() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ui.px(HEIGHT_DP));
		lp.setMargins(ui.px(10), ui.px(4), ui.px(10), ui.px(6));
		return lp;
	}

	/** Repaint from the live session. Safe to call any time. */
	public void paint() {
		if (root == null) return;
		RoomSession s = RoomSession.current();
		boolean live = s != null && !s.isClosed();
		Track t = live ? s.track() : null;
		if (live) s.playback();
		boolean playing = live && t != null && !s.showPaused();

		if (t != null) {
			title.setText(t.title);
			// Never blank even when the track carried no artist name: show the
			// source, then the room, so the second line always says something.
			String line = (t.artist != null && !t.artist.isEmpty()) ? t.artist
					: ("ytmusic".equals(t.source) ? "YouTube Music"
					: ("spotify".equals(t.source) ? "via Spotify" : s.roomName()));
			artist.setText(line);
			loadArt(t);
		} else {
			// roomId is non-null here because build() returns early otherwise.
			title.setText(live ? s.roomName() : "Room " + roomId);
			artist.setText(live ? "Waiting for music" : "Tap to reopen");
			// No track: a brand tile with the music icon.
			art.clearColorFilter();
			int p = ui.px(12);
			art.setPadding(p, p, p, p);
			art.setImageResource(R.drawable.ic_music);
			art.setColorFilter(Color.WHITE);
			art.setBackground(ui.brand(14));
			// Resetting the key makes the next track reload its cover, even if it matches the last
			// one.
			artKey = "";
		}

		// Listeners see their mute state; the host sees play/pause.
		if (live && !s.isAdmin) {
			play.setImageResource(s.muted ? R.drawable.ic_mute : R.drawable.ic_volume);
			play.setContentDescription(s.muted ? "Unmute this phone" : "Mute this phone");
		} else {
			play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
			play.setContentDescription(playing ? "Pause" : "Play");
		}

		double dur = duration(t);
		// Only the host can seek; for others the thumb is hidden. INVISIBLE
		// (not GONE) at track:null keeps the two lines' layout intact.
		boolean canSeek = live && s.isAdmin;
		seek.setVisibility(t == null ? View.INVISIBLE : View.VISIBLE);
		seek.setEnabled(canSeek && dur > 0);
		// mutate() gives this bar its own thumb drawable. The alpha change then cannot reach other
		// seek bars sharing the same drawable state.
		seek.getThumb().mutate().setAlpha(canSeek ? 255 : 0);
		// While the user drags, the tick must not move the thumb out from under the finger.
		if (!seeking) {
			// Clamped to 0..1000. Example: 30 s into a 120 s track gives 250, and a position past
			// the end gives 1000.
			seek.setProgress(dur > 0 ? (int) Math.max(0, Math.min(1000,
					((live ? s.position() : 0) / dur) * 1000)) : 0);
		}
	}

	/** Records whether the full player is on screen and repaints. */
	public void setPlayerMode(boolean on) {
		if (playerMode == on) return;
		playerMode = on;
		paint();
	}

	/** Shows the track's cover: a cached thumb right away, else a generated
	 *  96px cover while the thumb loads in the background. */
	private void loadArt(final Track t) {
		final String thumb = t.thumb();
		// Tracks without a thumb are keyed by id and title, so the generated cover is not redrawn
		// on every 400 ms tick.
		String key = thumb != null ? thumb : ("gen:" + t.id + ":" + t.title);
		if (key.equals(artKey)) return;
		artKey = key;
		// Clear the placeholder tile's tint and padding.
		art.clearColorFilter();
		art.setPadding(0, 0, 0, 0);
		art.setBackground(ui.round(ui.surface3, 14, 0));
		if (thumb != null) {
			Bitmap hot = CoverArt.cachedThumb(thumb);
			if (hot != null) { art.setImageBitmap(hot); return; }
			art.setImageBitmap(CoverArt.render(t, 96));   // instant, no black frame
			final String u = thumb; final String k = key;
			new Thread(() -> fetchThumbAndPost(this, u, k), "sw-mini-art").start();
			return;
		}
		art.setImageBitmap(CoverArt.render(t, 96));
	}

	public void stop() { handler.removeCallbacks(tick); }

	/** The live session, or null once closed (a dead one reads as absent). */
	private RoomSession activeSession() {
		RoomSession s = RoomSession.current();
		return s != null && !s.isClosed() ? s : null;
	}

	/** A horizontal swipe over the island skips to the next or previous
	 *  track. It claims the gesture once the drag is clearly horizontal, so a
	 *  plain tap still just opens the player. */
	public final class SwipeIsland extends LinearLayout {
		private float downX, downY;
		/** Set on ACTION_DOWN when the touch starts on the enabled seek bar;
		 *  such a drag scrubs instead of swiping. */
		private boolean fromSeek;
		private final int slop;
		private boolean dragging;
		private VelocityTracker tracker;
		public SwipeIsland(Context c) { super(c); slop = ViewConfiguration.get(c).getScaledTouchSlop(); }

		/** True when the touch lands on the visible view, with 8dp of
		 *  vertical slack. */
		private boolean hit(View v, MotionEvent e) {
			if (v == null || v.getVisibility() != View.VISIBLE) return false;
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			float rx = e.getRawX(), ry = e.getRawY();
			return rx >= loc[0] && rx <= loc[0] + v.getWidth()
					&& ry >= loc[1] - ui.px(8) && ry <= loc[1] + v.getHeight() + ui.px(8);
		}

		private void track(MotionEvent e, boolean down) {
			// Each new gesture starts with a fresh tracker, so velocities from the last gesture do
			// not mix in.
			if (down) { if (tracker != null) { tracker.recycle(); tracker = null; } }
			if (tracker == null) tracker = VelocityTracker.obtain();
			// A copy is moved to raw coordinates, so the event the children receive keeps its own
			// location.
			MotionEvent m = MotionEvent.obtain(e);
			// RAW coordinates: the island itself moves under the finger, so
			// view-local deltas would compound.
			m.setLocation(e.getRawX(), e.getRawY());
			tracker.addMovement(m);
			m.recycle();
		}

		@Override public boolean onInterceptTouchEvent(MotionEvent e) {
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = e.getRawX(); downY = e.getRawY(); dragging = false;
					// A disabled seek bar does not claim the touch, so a swipe starting over it
					// still skips.
					fromSeek = hit(seek, e) && seek.isEnabled();
					track(e, true);
					return false;
				case MotionEvent.ACTION_MOVE:
					track(e, false);
					if (fromSeek) return false;   // the scrub owns the gesture
					float dxI = e.getRawX() - downX, dyI = e.getRawY() - downY;
					// Horizontal means beyond the touch slop and more than 1.4 times the vertical
					// travel. Example: dx 30 and dy 20 qualifies, since 30 > 28.
					if (Math.abs(dxI) > slop && Math.abs(dxI) > Math.abs(dyI) * 1.4f) {
						dragging = true;
						// Stops an enclosing scroller from taking the gesture back mid-swipe.
						getParent().requestDisallowInterceptTouchEvent(true);
						return true;   // steal: children see CANCEL, no click fires
					}
					return false;
				default: return false;
			}
		}

		@Override @SuppressLint("ClickableViewAccessibility") public boolean onTouchEvent(MotionEvent e) {
			if (!dragging) {
				// Touches no child took land here; track them the same way.
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = e.getRawX(); downY = e.getRawY(); fromSeek = false;
					track(e, true);
				} else {
					track(e, false);
				}
				float dxI = e.getRawX() - downX, dyI = e.getRawY() - downY;
				if (e.getActionMasked() == MotionEvent.ACTION_MOVE
						&& Math.abs(dxI) > slop && Math.abs(dxI) > Math.abs(dyI) * 1.4f) {
					// Cancel the island's own press so no click fires once
					// the drag takes over.
					MotionEvent cancel = MotionEvent.obtain(e);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// Feeding a CANCEL to the base class clears the pressed state and any pending
					// click.
					super.onTouchEvent(cancel);
					cancel.recycle();
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					return super.onTouchEvent(e);
				}
			}
			track(e, false);
			float dx = e.getRawX() - downX;
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					// Follow the finger, fading as it goes.
					setTranslationX(dx);
					// Fades to at most 0.6 off, so alpha never drops below 0.4. Math.max(1, …)
					// guards a zero width before layout. Example: dx at half the width gives alpha
					// 0.5.
					setAlpha(1f - Math.min(0.6f, Math.abs(dx) / Math.max(1, getWidth())));
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					break;
				default:
					return true;
			}
			dragging = false;
			float vx = 0;
			if (tracker != null) { tracker.computeCurrentVelocity(1000);
				vx = tracker.getXVelocity(); tracker.recycle(); tracker = null; }
			// A long enough travel, or a fast flick past twice the slop,
			// commits the swipe; anything else snaps back.
			if (e.getActionMasked() == MotionEvent.ACTION_UP
					&& (Math.abs(dx) > getWidth() * 0.28f
						|| (Math.abs(vx) > ui.px(700) && Math.abs(dx) > slop * 2))) {
				// Slide out along the swipe, change track, then slide back in
				// from the other side.
				final int dir = dx < 0 ? 1 : -1;
				final float out = (dx < 0 ? -1 : 1) * getWidth();
				animate().translationX(out).alpha(0f).setDuration(160).withEndAction(() -> {
					swiped(dir);
					// Re-enters from the opposite side, starting 35% of the width away.
					setTranslationX(-out * 0.35f);
					animate().translationX(0f).alpha(1f).setDuration(200).start();
				}).start();
				return true;
			}
			animate().translationX(0f).alpha(1f).setDuration(180).start();
			return true;
		}
	}
}
