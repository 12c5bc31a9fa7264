/*
 * Runs one screen that browses, builds, edits and tests sampler packs. A Step value picks the
 * page, and each show method calls enter() to clear the shared body, tabs and title before drawing
 * into it. The pack field marks the open pack and editIndex marks the sound being edited. The edit
 * page decodes that sound once into a cached PCM array, draws it in the waveform view and plays
 * its crop through a static AudioTrack, with a 30 ms handler tick moving the play head. Imports,
 * BPM estimates and sound rewrites run on worker threads and post back through the main-thread
 * handler, which checks the activity is still alive before touching views.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sample packs for the DJ sampler: browse the library, make packs, edit each
 * sound's crop, loop and BPM, and test the pads against a demo beat.
 */
public final class SamplePackActivity extends AppCompatActivity {
	/**
	 * The colours are static and not final because onCreate replaces each one with the skin's
	 * value. Until then they hold these defaults, and every view built afterwards reads the
	 * replaced values.
	 */
	private static int CARD =0xFF0C141F;
	private static int LINE =0xFF223042;
	private static int TEXT =0xFFF2F6FC;
	private static int DIM  =0xFF8C9BB0;
	private static int NEON =0xFF16C8FF;
	private static int PINK =0xFFFF2EB5;

	private static int BG = 0xFF070C14;

	/**
	 * LIST, CREATE and LIBRARY are top-level pages. IMPORT, EDIT, TEST and DETAILS are pages
	 * inside one pack, as tested by inPack(), and that test decides which tab set is drawn and
	 * what Back does.
	 */
	public enum Step { LIST, CREATE, LIBRARY, IMPORT, EDIT, TEST, DETAILS }

	/**
	 * One colour per pad. The sounds list gives rows from the ninth onward a grey box instead, and
	 * the test page indexes this array modulo its length.
	 */
	private static final int[] PAD_COLORS = { 0xFF1E6FE0, 0xFF18A866, 0xFFE0A21E, 0xFFE0602E,
			0xFF8A3CE0, 0xFFE02E8A, 0xFF2EC4E0, 0xFFC8D02E };

	/**
	 * Bound to the main looper, so worker threads and the repeating ticks both update views
	 * through it on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Ui ui;
	private LinearLayout body;
	private ScrollView scroll;
	private LinearLayout tabBar;
	private TextView title;
	private TextView stepLab;
	private Step step = Step.LIST;

	// The pack that is open and the sound being edited.
	private DjSampler.CustomPack pack;
	/**
	 * An index into pack.samples. showEdit clamps it into range, and the other edit helpers check
	 * it against the list size before reading, because the list can shrink or the pack can change
	 * between calls.
	 */
	private int editIndex;

	// Set when the library was opened from the mixer.
	private boolean fromMixer;
	/**
	 * Registered in a field initializer, so it exists before the activity starts, which
	 * registerForActivityResult requires. The chosen URIs go to onImported.
	 */
	private final ActivityResultLauncher<String[]> pickMany =
			registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
					uris -> onImported(uris));
	/**
	 * Used by both the Create page and the retry button of a failed bundle import. The chosen URIs
	 * go to onBundle.
	 */
	private final ActivityResultLauncher<String[]> pickBundle =
			registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
					uris -> onBundle(uris));

	// Edit screen - the preview engine plus the widgets that need updating.
	private SampleEditWave wave;
	private TextView nameLab;
	private TextView cropInfo;
	private TextView checkLab;
	private TextView fixBtn;
	private TextView enableBtn;
	private TextView loopChipRef;
	private SeekBar bpmBar;
	private TextView bpmLab;
	private TextView playBtn;
	private TextView timeLab;
	/**
	 * Play head as a fraction of the whole decoded file, not of the crop. For example, on a 4 s
	 * file a head at 1 s is 0.25.
	 */
	private float headFrac;
	/**
	 * The track currently previewing, or null. stopPreview clears it before stopping it, so the
	 * tick and later calls see null straight away.
	 */
	private AudioTrack preview;
	private boolean playing;
	private boolean previewLoop;

	/**
	 * previewPcm is the slice written to the track: the crop alone, reshaped further for loops.
	 * previewFrom is the sample where that slice starts in the full file, so track positions can
	 * be turned back into full-file seconds.
	 */
	private short[] previewPcm;
	private int previewFrom;
	/**
	 * Cache of the decoded file, keyed by its path. fullSound refills it only when the path
	 * changes, and soundChanged clears it when the file on disk is rewritten.
	 */
	private short[] fullPcm;     private String fullPath;
	/**
	 * Time in seconds where the waveform's beat grid starts. It is set to the crop start when the
	 * editor opens and replaced by the detected first beat when analysis arrives.
	 */
	private double beatOffset;
	// Moves the play head along the waveform while the preview plays.
	private final Runnable tickPlay = new Runnable() {
		// When playback has stopped or the track has been released, the tick returns without
		// posting itself again, so the loop ends on its own.
		@Override public void run() { if (!playing || preview == null) return;
			try {
				int len = previewPcm != null ? previewPcm.length : 0;
				int pos = preview.getPlaybackHeadPosition();
				if (len > 0) {
					// A looping track's head position keeps growing across repeats, so it is
					// folded back into the slice. For example, with len 88200 and pos 100000 the
					// head is at 11800.
					if (previewLoop) pos %= len;
					float dur = previewDur();
					// Converts back to full-file seconds. With a crop starting at 1 s (previewFrom
					// 44100) and pos 22050, sec is 1.5.
					float sec = (previewFrom + Math.min(pos, len)) / 44100f;
					headFrac = sec / dur;
					if (wave != null) wave.setFrac(headFrac);
					if (timeLab != null) timeLab.setText(String.format(Locale.US, "%.2fs / %.2fs", sec, dur));
					// A one-shot stops 20 ms before its end and the head goes back to the crop start.
					if (!previewLoop && pos >= len - 882) { stopPreview(); headFrac = previewFrom / 44100f / dur; if (wave != null) wave.setFrac(headFrac); return; }
				}
			} catch (Throwable ignored) {}   handler.postDelayed(this, 30); }
	};

	// Test page -
	private DjSampler.CustomPack testPack;
	/**
	 * MIME filters for the bundle picker: audio for the sounds, JSON or plain text for the preset,
	 * zip types for a packed bundle, and the generic binary type.
	 */
	private static final String[] BUNDLE_TYPES = { "audio/*", "application/json", "text/plain", "text/json", "application/zip", "application/x-zip-compressed", "application/octet-stream" };
	/**
	 * Tempo of the test page's demo beat. setTestBpm keeps it between 60 and 200, and showTest
	 * resets it from the pack only while no demo is playing.
	 */
	private double testBpm = 120;
	private TextView testBeatBtn, testBpmLab;
	/**
	 * Filled by showTest in pad order and repainted by paintTestPads. An entry is null until the
	 * test page has been built once.
	 */
	private final TextView[] testPads = new TextView[8];
	private final Runnable testTick = new Runnable() {
		@Override public void run() {
			// Stops rescheduling itself once the page is no longer TEST. stopTest also removes any
			// pending run.
			if (step != Step.TEST) return;
			paintTestPads();
			handler.postDelayed(this, 200);
		}
	};

	// Library.
	private int playDeck = -1;

	/**
	 * FLAG_ACTIVITY_NEW_TASK is added only for a context that is not an Activity, since Android
	 * needs it to start an activity from such a context.
	 */
	public static void open(Context context) {
		Intent intent = new Intent(context, SamplePackActivity.class);
	    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
	/**
	 * No new-task flag is added here, so callers pass an Activity context.
	 */
	public static void openCreate(Context context) {
		context.startActivity(new Intent(context, SamplePackActivity.class).putExtra("create", true));
	}
	/**
	 * The deck extra becomes playDeck: 0 is deck A, 1 is deck B. The library then shows a single
	 * Load button for that deck.
	 */
	public static void openLibrary(Context context, int deck) {
		context.startActivity(new Intent(context, SamplePackActivity.class).putExtra("library", true)
				.putExtra("deck", deck));
	}

	/**
	 * The order matters: the skin colours are read into the static fields before build(), because
	 * the views built there take their colours at creation.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ui = new Ui(this);
		DjSampler.ensure(this);
		Immersive.apply(this);
		BG = DjSkin.pick(this, "bg", 0xFF070C14);
		CARD = DjSkin.pick(this, "card", 0xFF0C141F);
		LINE = DjSkin.pick(this, "line", 0xFF223042);
		TEXT = DjSkin.pick(this, "text", 0xFFF2F6FC);
		DIM = DjSkin.pick(this, "dim", 0xFF8C9BB0);
		NEON = DjSkin.pick(this, "deckA", 0xFF16C8FF);
	    PINK = DjSkin.pick(this, "deckB", 0xFFFF2EB5);
	    getWindow().setStatusBarColor(BG);
		setContentView(build());
		// Read before showLibrary, whose subtitle and buttons depend on it. Without the extra it
		// stays -1, meaning no deck was chosen.
		playDeck = getIntent().getIntExtra("deck", -1);
		// Opened from the mixer: show the library, and Back returns to the mixer.
		if (getIntent().getBooleanExtra("library", false)) { fromMixer = true; showLibrary(); }
		else if (getIntent().getBooleanExtra("create", false)) showCreate();
		else showList();
		// When the default pack is ready, only the list and library pages are repainted. Any other
		// page is left as it is.
		SampleLibrary.ensureDefault(this, () -> refreshCurrentStep());
	}

	/**
	 * Builds the fixed frame: top bar, step help line, tab bar and a scrolling body. The show
	 * methods fill only the body and rewrite the title, help and tabs through enter().
	 */
	private View build() {
		LinearLayout root = ui.col();
		root.setBackgroundColor(BG);
		Immersive.pad(root);

		LinearLayout topBar = ui.row();
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setPadding(ui.px(8), ui.px(8), ui.px(12), ui.px(6));
		topBar.addView(ui.icon(R.drawable.ic_back, "Back", TEXT, 36, v -> onBackPressed()));

		title = ui.text("Sample packs", 20, TEXT, true);
		// Width 0 with weight 1 lets the title take all the space left after the back icon. The -2
		// is WRAP_CONTENT.
		topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(topBar, Ui.fillW());

		stepLab = ui.text("", 12, DIM, false);
		stepLab.setPadding(ui.px(16), 0, ui.px(16), ui.px(8));
		root.addView(stepLab, Ui.fillW());

		tabBar = ui.row();
		tabBar.setPadding(ui.px(12), 0, ui.px(12), ui.px(10));
		root.addView(tabBar, Ui.fillW());

		scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		body = ui.col();
		body.setPadding(ui.px(12), ui.px(2), ui.px(12), ui.px(28));
		scroll.addView(body);
		// Width -1 is MATCH_PARENT, and height 0 with weight 1 makes the scroll take all the
		// height the header rows leave.
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	/**
	 * Inside a pack, Back returns to the pack list and saves first when leaving EDIT. On the list
	 * page, or when opened from the mixer, Back closes the activity. Any other top-level page goes
	 * back to the list.
	 */
	@Override public void onBackPressed() {
		if (inPack()) { if (step == Step.EDIT) saveCurrentEdits(); showList(); return; }
		if (step == Step.LIST || fromMixer) super.onBackPressed();
		else showList();
	}

	@Override public void onRestart() {
		super.onRestart();
		// Coming back to the library reloads it.
		if (step == Step.LIBRARY) showLibrary();
	}

	/**
	 * Stops the demo beat, the preview track and the sampler loops, so no audio keeps playing
	 * after the screen is gone.
	 */
	@Override public void onDestroy() { stopTest(); stopPreview(); DjSampler.stopAllLoops(); super.onDestroy(); }

	/**
	 * Every page change goes through here. The demo is stopped unless the new page is TEST, and
	 * the preview is always stopped, so a track never outlives the page that started it. step is
	 * set before paintTabs because the tab set depends on it.
	 */
	private void enter(Step s, String heading, String help) {
		if (s != Step.TEST) stopTest();
		stopPreview();
		step = s;
		title.setText(heading);
		stepLab.setText(help);
		body.removeAllViews();
		paintTabs();
		if (scroll != null) scroll.scrollTo(0, 0);
	}

	/**
	 * Rebuilds the tab bar from scratch. Pages inside a pack show four tabs and the top-level
	 * pages show three, and the tab matching step is drawn as on.
	 */
	private void paintTabs() {
		tabBar.removeAllViews();
		if (inPack()) {
			tabBtn(R.drawable.ic_list, "SOUNDS", step == Step.IMPORT, () -> showImportSummary());
			tabBtn(R.drawable.ic_pencil, "EDIT", step == Step.EDIT, () -> showEditFromTabs());
			tabBtn(R.drawable.ic_play, "TEST", step == Step.TEST, () -> openTestFromTabs());
			tabBtn(R.drawable.ic_info, "DETAILS", step == Step.DETAILS, () -> showDetails());
		} else {
			tabBtn(R.drawable.ic_web, "LIBRARY", step == Step.LIBRARY, () -> showLibrary());
			tabBtn(R.drawable.ic_grid, "MY PACKS", step == Step.LIST, () -> showList());
			tabBtn(R.drawable.ic_plus, "CREATE", step == Step.CREATE, () -> showCreate());
		}
	}

	private boolean inPack() {
		return step == Step.IMPORT || step == Step.EDIT || step == Step.TEST
				|| step == Step.DETAILS;
	}

	/**
	 * The on flag is captured when the tab is built, so tapping the current tab does nothing. Only
	 * the first tab has no left margin, which spaces the rest 6 apart.
	 */
	private void tabBtn(int iconRes, String label, boolean on, Runnable open) {
		LinearLayout cell = ui.col();
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, ui.px(8), 0, ui.px(11));
		cell.setBackground(ui.ripple(DjViews.flat(this, on, NEON, 12), true));

		ImageView icon = new ImageView(this);
		icon.setImageResource(iconRes);
		icon.setColorFilter(on ? NEON : DIM);
		cell.addView(icon, Ui.lp(ui.px(20), ui.px(20)));

		TextView text = ui.text(label, 10.5f, on ? 0xFFFFFFFF : DIM, true);
		text.setLetterSpacing(0.06f);
		cell.addView(text, ui.margins(Ui.wrap(), 0, 3, 0, 0));

		cell.setContentDescription(label);
		cell.setOnClickListener(v -> { if (!on) open.run(); });
		tabBar.addView(cell, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
				tabBar.getChildCount() == 0 ? 0 : 6, 0, 0, 0));
	}

	// Repaints the list or the library once the default pack is in place.
	private void refreshCurrentStep() {
		if (step == Step.LIST) showList();
		else if (step == Step.LIBRARY) showLibrary();
	}

	// - List of packs -

	private void startNewPack() {
		// The pack is created only when the user presses Continue. Cancel creates nothing.
		final EditText name = ui.input("Pack name", "My bank");
		new SwDialog(this)
				.setTitle("New sample bank")
				.setMessage("Next you\u2019ll pick audio files. Each is checked for BPM "
						+ "and looping, and fixed where it can be. It's saved in "
						+ "Documents/SyncWave/Sample packs, where your file manager can see it.")
				.setView(name)
				.setPositiveButton("Continue", (dialog, which) -> createPackFromName(this, name, dialog, which))
				.setNegativeButton("Cancel", null).show();
	}

	// Checks and adds the picked audio files to the open pack on a worker thread.
	private void onImported(List<Uri> uris) {
		// An empty or cancelled pick, or no open pack, returns with no dialog.
		if (uris == null || uris.isEmpty() || pack == null) return;
		TextView status = ui.text("Starting\u2026", 14, TEXT, false);
		status.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(8));
		AlertDialog dialog = new SwDialog(this).setTitle("Checking sounds")
				.setView(status).setCancelable(false).show();
		// The pack open at pick time is captured, so results go to it even if the user opens
		// another pack meanwhile.
		DjSampler.CustomPack target = pack;
		new Thread(new DeferredCall2(this, uris, status, target, dialog, 3), "sw-sample-check").start();
	}

	// Adds the sounds that passed to the pack, then reports on the whole import.
	private void importDone(DjSampler.CustomPack target,
	                        List<SampleComposer.Outcome> outcomes) {
		// before records the list size so the editor can jump to the first new sound. For example,
		// with 3 sounds and 2 new ones passing, editIndex becomes 3, the fourth sound. The report
		// callback can add more pads and saves again.
		int before = target.samples.size();
		for (SampleComposer.Outcome o : outcomes)
			if (o.failure == null) target.samples.add(o.pad);
		DjSampler.saveCustom(this, target);
		SampleComposer.report(this, outcomes, pads -> applyImportedPack(this, target, before, pads));
	}

	// The BPM most of the pack's pads share, or 120.
	private static double packBpm(DjSampler.CustomPack packNow) {
		// Counts how many pads share each positive BPM. A tie keeps the value that reached the top
		// count first, because only a larger count replaces it. For example, pads 120, 128, 128,
		// 120 give 128. With no positive BPM the result is 120.
		Map<Integer, Integer> votes = new HashMap<>();
		int bestBpm = 0, bestVotes = 0;
		for (DjSampler.PadSpec p : packNow.pads) {
			if (p == null || p.bpm <= 0) continue;
			int n = votes.merge(p.bpm, 1, Integer::sum);
			if (n > bestVotes) { bestVotes = n; bestBpm = p.bpm; }
		}
		return bestBpm > 0 ? bestBpm : 120;
	}
	private View packRow(DjSampler.CustomPack packNow) {
		// origin equal to "server" marks a pack from the online library. It decides the swatch
		// colours and the LIBRARY or MY PACK tag.
		boolean server = "server".equals(packNow.origin);
		// The pack's global index, compared with DjSampler.pack(0) and pack(1) to add the DECK A
		// and DECK B tags.
		int packIndex = DjSampler.indexOf(packNow);

		int loopCount = 0;
		for (DjSampler.PadSpec p : packNow.samples) if (p.mode == 1) loopCount++;

		LinearLayout row = ui.row();
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(ui.px(12), ui.px(12), ui.px(10), ui.px(12));
		row.setBackground(ui.ripple(panel(), true));

		// A letter swatch: library packs in one colour, own packs in another.
		FrameLayout logo = new FrameLayout(this);
		GradientDrawable swatch = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				server ? new int[] { 0xFF1466E0, 0xFF8A3CE0 } : new int[] { 0xFFE0602E, 0xFFE02E8A });
		swatch.setCornerRadius(ui.px(12));
		logo.setBackground(swatch);
		// Shows the name's first character in upper case, or "?" for an empty name.
		logo.addView(ui.text(packNow.name.isEmpty() ? "?"
				: packNow.name.substring(0, 1).toUpperCase(Locale.getDefault()),
				24, 0xFFFFFFFF, true), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		row.addView(logo, ui.margins(Ui.lp(ui.px(60), ui.px(60)), 0, 0, 12, 0));

		LinearLayout body = ui.col();
		body.addView(ui.ellipsize(ui.text(packNow.name, 16.5f, TEXT, true), 1), Ui.fillW());

		StringBuilder meta = new StringBuilder();
		meta.append(packNow.samples.size()).append(" sounds");
		if (loopCount > 0) meta.append(" \u00b7 ").append(loopCount).append(loopCount == 1 ? " loop" : " loops");
		body.addView(ui.text(meta.toString(), 12.5f, DIM, false), ui.margins(Ui.fillW(), 0, 2, 0, 0));

		LinearLayout chips = ui.row();
		chips.setGravity(Gravity.CENTER_VERTICAL);
		chips.addView(packTag(server ? "LIBRARY" : "MY PACK", server ? NEON : PINK),
				ui.margins(Ui.wrap(), 0, 0, 6, 0));
		if (DjSampler.pack(0) == packIndex)
			chips.addView(packTag("DECK A", 0xFF2BE38B), ui.margins(Ui.wrap(), 0, 0, 6, 0));
		if (DjSampler.pack(1) == packIndex)
			chips.addView(packTag("DECK B", 0xFF2BE38B));
		body.addView(chips, ui.margins(Ui.fillW(), 0, 6, 0, 0));

		row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		ImageView arrow = new ImageView(this);
		arrow.setImageResource(R.drawable.ic_right);
		arrow.setColorFilter(DIM);
		row.addView(arrow, Ui.lp(ui.px(22), ui.px(22)));

		row.setOnClickListener(v -> openPack(packNow));
		return row;
	}

	/**
	 * Passing DIM gives a neutral tag with TEXT lettering and a LINE border. Any other colour is
	 * used for both the text and the border. The fill is transparent and the 999 radius makes a
	 * pill.
	 */
	private TextView packTag(String label, int color) {
		TextView tag = ui.text(label, 10.5f, color == DIM ? TEXT : color, true);
		tag.setLetterSpacing(0.06f);
		tag.setPadding(ui.px(8), ui.px(3), ui.px(8), ui.px(3));
		tag.setBackground(ui.round(0x00000000, 999, color == DIM ? LINE : color));
		return tag;
	}
	// - Create: make a new pack from audio files or a bundle -

	private View bigAction(int iconRes, int tint, String actionTitle, String help,
	                              View.OnClickListener open) {
		// The card border is the tint at 60% alpha and the icon well uses it at 16%. The content
		// description joins the title and help so screen readers read both.
		LinearLayout action = ui.row();
		action.setGravity(Gravity.CENTER_VERTICAL);
		action.setPadding(ui.px(14), ui.px(14), ui.px(14), ui.px(14));
		action.setBackground(ui.ripple(ui.round(CARD, 14, Ui.alpha(tint, 0.6f)), true));
		action.setOnClickListener(open);
		action.setContentDescription(actionTitle + ". " + help);

		FrameLayout well = new FrameLayout(this);
		well.setBackground(ui.round(Ui.alpha(tint, 0.16f), 999, 0));
		ImageView icon = new ImageView(this);
		icon.setImageResource(iconRes);
		icon.setColorFilter(tint);
		well.addView(icon, new FrameLayout.LayoutParams(ui.px(22), ui.px(22), Gravity.CENTER));
		action.addView(well, ui.margins(Ui.lp(ui.px(44), ui.px(44)), 0, 0, 12, 0));

		LinearLayout copy = ui.col();
		copy.addView(ui.text(actionTitle, 16, TEXT, true), Ui.fillW());
		copy.addView(ui.text(help, 12.5f, DIM, false),
				ui.margins(Ui.fillW(), 0, 2, 0, 0));
		action.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return action;
	}

	/**
	 * Clearing pack and testPack means a late import callback sees pack != target and does not
	 * navigate away from this page.
	 */
	private void showCreate() {
		pack = null;
		testPack = null;
		enter(Step.CREATE, "Sample Maker", "Make your own pack: it's saved where your file manager can see it");
		body.addView(bigAction(R.drawable.ic_plus, PINK, "Make from scratch",
				"Pick sounds: each one's BPM and loop are checked and fixed for you",
				v -> startNewPack()), ui.margins(Ui.fillW(), 0, 0, 0, 10));
		body.addView(bigAction(R.drawable.ic_download, NEON, "Import a bundle",
				"8 sounds + 1 preset .json, picked together or in one .zip",
				v -> pickBundle.launch(BUNDLE_TYPES)), ui.margins(Ui.fillW(), 0, 0, 0, 10));
		body.addView(bundleHelp(), ui.margins(Ui.fillW(), 0, 0, 0, 14));

		LinearLayout storage = ui.col();
		storage.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12));
		storage.setBackground(panel());
		storage.addView(sectionHead("WHERE YOUR PACKS GO"), Ui.fillW());
		// Strips the primary shared-storage prefix so the path reads as a folder a file manager
		// shows. Other paths are shown in full.
		String where = DjSampler.userPacksDir(this).getPath()
				.replaceFirst("^/storage/emulated/0/", "") + "/<pack name>";
		storage.addView(ui.text(where, 13.5f, TEXT, false), ui.margins(Ui.fillW(), 0, 6, 0, 0));
		storage.addView(ui.text("Library packs stay inside the app's own folder.",
				12.5f, DIM, false), ui.margins(Ui.fillW(), 0, 4, 0, 0));
		body.addView(storage, Ui.fillW());
	}

	/** Collapsible "what's inside a bundle" card. */
	private View bundleHelp() {
		LinearLayout card = ui.col();
		card.setPadding(ui.px(12), ui.px(10), ui.px(12), ui.px(10));
		card.setBackground(ui.round(0xFF0A111B, 12, LINE));

		TextView head = ui.text("What goes in a bundle?  \u25be", 13, NEON, true);
		card.addView(head, Ui.fillW());

		LinearLayout info = ui.col();
		// The help starts hidden, and the head's click listener below toggles it and flips the
		// arrow.
		info.setVisibility(View.GONE);

		String explain = "\u2022 8 audio files (mp3, wav, m4a, ogg\u2026), one per pad\n"
				+ "\u2022 1 preset .json naming those files in pad order, with on/off and BPM\n"
				+ "\u2022 Optional per pad: label, crop in/out (seconds), mode 0 one-shot / 1 loop\n"
				+ "Pick all 7 files at once (long-press to select several), or one .zip with them inside.";
		TextView stepsText = ui.text(explain, 12.5f, TEXT, false);
		info.addView(stepsText, ui.margins(Ui.fillW(), 0, 8, 0, 8));

		// This exact text is shown in the card and put on the clipboard by the copy chip.
		String preset = "{\n"
				+ "  \"name\": \"Party bank\",\n"
				+ "  \"bankType\": 0,\n"
				+ "  \"samples\": [\n"
				+ "    [\"kick.mp3\", true, 120],\n"
				+ "    [\"snare.mp3\", true, 120],\n"
				+ "    [\"clap.mp3\", true, 120],\n"
				+ "    [\"horn.mp3\", true, 0],\n"
				+ "    [\"vocal.mp3\", true, 0],\n"
				+ "    [\"riser.mp3\", true, 0]\n"
				+ "  ],\n"
				+ "  \"edits\": [\n"
				+ "    {\"label\": \"Kick\", \"in\": 0, \"out\": 0, \"mode\": 0}\n"
				+ "  ]\n"
				+ "}";
		TextView presetText = ui.text(preset, 11, DIM, false);
		presetText.setTypeface(Typeface.MONOSPACE);
		presetText.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
		presetText.setBackground(ui.round(BG, 8, LINE));
		info.addView(presetText, Ui.fillW());

		TextView copyBtn = actionChip("Copy example preset", DIM);
		copyBtn.setOnClickListener(v -> {
			ClipboardManager cm = (ClipboardManager)
					getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("preset.json", preset));
			App.toast(this, "Example preset copied");
		});
		info.addView(copyBtn, ui.margins(Ui.wrap(), 0, 8, 0, 0));

		card.addView(info, Ui.fillW());

		head.setOnClickListener(v -> toggleBundleHelp(info, head, v));
		return card;
	}

	// - Details: one pack's own home -

	private void openPack(DjSampler.CustomPack packNow) {
		// Opening a pack always starts the editor at its first sound.
		pack = packNow;
		editIndex = 0;
		showImportSummary();
	}

	/**
	 * Rebuilt from the pack field each time, so a rename shows at once. With no pack it falls back
	 * to the list.
	 */
	private void showDetails() {
		DjSampler.CustomPack packNow = pack;
		if (packNow == null) { showList(); return; }
		boolean server = "server".equals(packNow.origin);
		enter(Step.DETAILS, packNow.name, server ? "From the online library" : "Your own pack");

		LinearLayout who = ui.col();
		who.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(14));
		who.setBackground(panel());
		who.addView(sectionHead("PACK"), Ui.fillW());
		who.addView(ui.text(packNow.name, 18, TEXT, true), ui.margins(Ui.fillW(), 0, 8, 0, 0));
		if (!packNow.author.isEmpty())
			who.addView(ui.text("by " + packNow.author, 13, DIM, false), Ui.fillW());
		who.addView(ui.text(packNow.samples.size() + " sounds", 13, DIM, false),
				ui.margins(Ui.fillW(), 0, 2, 0, 0));
		// A null folder means the pack lives inside the app's storage.
		String where = packNow.folder != null
				? packNow.folder.getPath().replaceFirst("^/storage/emulated/0/", "")
				: "Inside the app (Android/data)";
		who.addView(ui.text(where, 12.5f, DIM, false), ui.margins(Ui.fillW(), 0, 2, 0, 10));
		who.addView(actionChip("Rename", DIM), Ui.wrap());
		// The chip just added is the last child, so its click listener is attached here.
		who.getChildAt(who.getChildCount() - 1).setOnClickListener(v -> renamePackClick(packNow));
		body.addView(who, ui.margins(Ui.fillW(), 0, 0, 0, 10));

		LinearLayout load = ui.col();
		load.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(14));
		load.setBackground(panel());
		load.addView(sectionHead("LOAD INTO THE SAMPLER"), Ui.fillW());
		LinearLayout slots = ui.row();
		int packIndex = DjSampler.indexOf(packNow);
		// Each entry holds a label, a deck number (-1 means both) and a button colour.
		Object[][] choices = {
				{ "Deck A", 0, Integer.valueOf(NEON) },
				{ "Deck B", 1, Integer.valueOf(PINK) },
				{ "Both", -1, Integer.valueOf(0xFF1466E0) } };
		for (int i = 0; i < choices.length; i++) {
			// The deck is copied into a local on each pass, so every button's lambda keeps its own
			// value.
			int deck = ((Integer) choices[i][1]).intValue();
			slots.addView(actionBtn((String) choices[i][0], ((Integer) choices[i][2]).intValue(),
					v -> loadPackOnDeck(deck, packIndex, packNow)),
					ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), i == 0 ? 0 : 8, 0, 0, 0));
		}
		load.addView(slots, ui.margins(Ui.fillW(), 0, 10, 0, 0));
		body.addView(load, ui.margins(Ui.fillW(), 0, 0, 0, 10));

		if (!server)
			body.addView(bigAction(R.drawable.ic_upload, NEON, "Share to the library",
					"Send it to SyncWave: it appears for everyone after review",
					v -> sharePack(packNow)), ui.margins(Ui.fillW(), 0, 0, 0, 10));
		body.addView(bigAction(R.drawable.ic_trash, PINK, "Delete this pack",
				server ? "You can download it again from the Library"
						: "Removes its folder and sounds from this phone",
				v -> new SwDialog(this).setTitle("Delete pack?").setMessage(packNow.name)
						.setPositiveButton("Delete", new PackDialogListener(this, packNow, 0))
						.setNegativeButton("Cancel", null).show()), Ui.fillW());
	}

	/**
	 * A non-negative deck loads onto that deck only. -1 uses the overload without a deck, which
	 * the toast calls both decks.
	 */
	void loadPackOnDeck(int deck, int packIndex, DjSampler.CustomPack packNow) {
		if (deck >= 0) DjSampler.setPack(this, deck, packIndex);
		else DjSampler.setPack(this, packIndex);
		App.toast(this, packNow.name + " loaded on "
				+ (deck == 0 ? "deck A" : deck == 1 ? "deck B" : "both decks"));
	}

	private void renamePackClick(DjSampler.CustomPack packNow) {
		EditText name = ui.input("Pack name", packNow.name);
		new SwDialog(this).setTitle("Rename pack").setView(name)
				.setPositiveButton("Save", (d, w) -> renamePack(this, name, packNow, d, w)).setNegativeButton("Cancel", null).show();
	}

	// - Sounds: the per-pack sound list -

	private void showImportSummary() {
		// Needs an open pack and falls back to the list without one. The rows are rebuilt from
		// pack.samples on every call.
		if (pack == null) { showList(); return; }
		enter(Step.IMPORT, pack.name, pack.samples.size()
				+ " sounds \u00b7 the first 8 go on the pads");

		if (pack.samples.isEmpty()) {
			TextView hint = ui.text("No sounds yet. Add up to 8 audio files for the pads.", 14, DIM, false);
			hint.setGravity(Gravity.CENTER);
			hint.setPadding(ui.px(16), ui.px(24), ui.px(16), ui.px(16));
			body.addView(hint, Ui.fillW());
		}
		for (int i = 0; i < pack.samples.size(); i++) {
			final int index = i;
			final DjSampler.PadSpec sound = pack.samples.get(index);
			LinearLayout row = ui.row();
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(ui.px(10), ui.px(10), ui.px(8), ui.px(10));
			row.setBackground(ui.ripple(panel(), true));
			// Disabled sounds are drawn at half opacity and their detail line ends with "off".
			row.setAlpha(sound.enabled ? 1f : 0.5f);

			TextView number = ui.text(String.valueOf(index + 1), 15, 0xFFFFFFFF, true);
			number.setGravity(Gravity.CENTER);
			// Only the first eight rows get pad colours, in line with the subtitle that only the
			// first 8 go on the pads.
			number.setBackground(ui.round(index < 8 ? PAD_COLORS[index] : 0xFF2A3342, 10, 0));
			row.addView(number, ui.margins(Ui.lp(ui.px(44), ui.px(44)), 0, 0, 12, 0));

			LinearLayout text = ui.col();
			// The label is used when set, otherwise the file name.
			String displayName = sound.label == null || sound.label.isEmpty()
					? sound.file : sound.label;
			text.addView(ui.ellipsize(ui.text(displayName, 15, TEXT, true), 1), Ui.fillW());
			String detail = (sound.mode == 1 ? "\u27f3 Loop" : "One-shot")
					+ " \u00b7 " + (sound.bpm > 0 ? sound.bpm + " BPM" : "BPM not set")
					+ (sound.enabled ? "" : " \u00b7 off");
			text.addView(ui.ellipsize(ui.text(detail, 12.5f, DIM, false), 1), ui.margins(Ui.fillW(), 0, 2, 0, 0));
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

			ImageView edit = new ImageView(this);
			edit.setImageResource(R.drawable.ic_pencil);
			edit.setColorFilter(DIM);
			row.addView(edit, Ui.lp(ui.px(20), ui.px(20)));
			row.setOnClickListener(v -> { editIndex = index; showEdit(); });
			body.addView(row, ui.margins(Ui.fillW(), 0, 0, 0, 8));
		}
		body.addView(actionBtn("+ Add sounds", NEON, v -> pickMany.launch(new String[] { "audio/*" })), ui.margins(Ui.fillW(), 0, 6, 0, 0));
	}

	/**
	 * Turns the pack's place among the custom packs into a global index, as if the custom packs
	 * were the last ones counted. For example, packCount 10 with 3 customs and slot 1 gives 10 - 3
	 * + 1 = 8.
	 */
	private void assignPackToPads(DjSampler.CustomPack packNow) {
		int slot = DjSampler.customs().indexOf(packNow);
		if (slot >= 0) DjSampler.setPack(this,
				DjSampler.packCount() - DjSampler.customs().size() + slot);
		App.toast(this, packNow.name + " is on the SMPL pads");
	}

	/**
	 * Only the lower bound is set here. showEdit clamps the upper bound against the current list
	 * size.
	 */
	private void showEditFromTabs() {
		editIndex = Math.max(0, editIndex);
		showEdit();
	}

	private void openTestFromTabs() { showTest(pack); }

	// - Edit: crop, loop and BPM of one sound -

	private void showEdit() {
		// An empty pack cannot be edited, so the sounds page is shown instead.
		if (pack == null || pack.samples.isEmpty()) { showImportSummary(); return; }
		// Keeps the index inside the list. For example, with 5 sounds an index of 7 becomes 4 and
		// -1 becomes 0.
		editIndex = Math.max(0, Math.min(pack.samples.size() - 1, editIndex));
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		enter(Step.EDIT, pack.name,
				"Sound " + (editIndex + 1) + " of " + pack.samples.size() + " \u00b7 BPM, crop and loop");

		LinearLayout numbers = ui.row();
		for (int i = 0; i < pack.samples.size(); i++) {
			final int index = i;
			TextView number = ui.text(String.valueOf(i + 1), 11, i != editIndex ? DIM : 0xFFFFFFFF, true);
			number.setGravity(Gravity.CENTER);
			number.setPadding(ui.px(8), ui.px(6), ui.px(8), ui.px(6));
			number.setBackground(ui.round(i == editIndex ? 0xFF1466E0 : CARD, 8, i == editIndex ? NEON : LINE));
			// Saves the current sound before switching, then rebuilds the whole editor for the
			// chosen one.
			number.setOnClickListener(v -> { saveCurrentEdits(); editIndex = index; showEdit(); });
			numbers.addView(number, ui.margins(Ui.wrap(), 0, 0, 4, 0));
		}
		HorizontalScrollView strip = new HorizontalScrollView(this);
		strip.setHorizontalScrollBarEnabled(false);
		strip.addView(numbers);
		body.addView(strip, ui.margins(Ui.fillW(), 0, 0, 0, 10));

		nameLab = ui.text(spec.file, 15, TEXT, true);
		body.addView(nameLab, Ui.fillW());

		LinearLayout transport = ui.row();
		transport.setGravity(Gravity.CENTER_VERTICAL);
		transport.setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8));
		transport.setBackground(ui.round(CARD, 12, LINE));
		playBtn = actionChip("\u25b6 Play", NEON);
		playBtn.setOnClickListener(v -> togglePreview());
		TextView rewind = actionChip("\u23ee", DIM);
		rewind.setOnClickListener(v -> playFromCropStart());
		// The chip starts as Loop for mode 1 and One-shot otherwise. cycleLoopMode changes it in
		// place, without a rebuild.
		TextView loopChip = actionChip(spec.mode == 1 ? "\u27f3 Loop" : "One-shot", spec.mode == 1 ? NEON : DIM);
		loopChip.setOnClickListener(v -> cycleLoopMode(loopChip));
		loopChipRef = loopChip;
		TextView stop = actionChip("\u25a0", DIM);
		stop.setOnClickListener(v -> resetHeadToCrop());
		timeLab = ui.text("0.00s / \u2014", 12, DIM, false);
		transport.addView(playBtn, Ui.wrap());
		transport.addView(rewind, ui.margins(Ui.wrap(), 6, 0, 0, 0));
		transport.addView(loopChip, ui.margins(Ui.wrap(), 6, 0, 0, 0));
		transport.addView(stop, ui.margins(Ui.wrap(), 6, 0, 0, 0));
		transport.addView(timeLab, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 8, 0, 0, 0));
		body.addView(transport, ui.margins(Ui.fillW(), 0, 10, 0, 0));

		wave = new SampleEditWave(this);
		wave.setColor(NEON);
		// Decodes on the UI thread the first time a path is seen. Rebuilding the editor for the
		// same sound uses the cache.
		short[] pcm = fullSound();
		float dur;
		if (pcm != null && pcm.length > 0) {
			// All time maths treats the data as 44100 samples per second. For example, 220500
			// samples are 5 s.
			dur = pcm.length / 44100f;
			wave.setPeaks(peaksFromPcm(pcm));
		} else dur = 1f;
		beatOffset = spec.inSec;
		wave.setBeats(spec.bpm, 4, dur, beatOffset);
		// The head starts at the crop start. For example, inSec 1 on a 4 s file gives 0.25.
		headFrac = dur > 0 ? spec.inSec / dur : 0f;
		wave.setFrac(headFrac);
		float inFrac = dur > 0 ? spec.inSec / dur : 0f;
		// An out point not after the in point, including the stored 0 for none, means the crop
		// runs to the end. For example, in 1 s and out 3 s on a 4 s file give 0.25 and 0.75.
		float outFrac = spec.outSec > spec.inSec && dur > 0 ? spec.outSec / dur : 1f;
		wave.setCrop(inFrac, outFrac);
		wave.setListener(new SampleEditWave.Listener() {
			@Override public void onCrop(float in, float out) {
				// The sound is looked up again on each callback, so it always edits the sound
				// currently selected.
				DjSampler.PadSpec active = pack.samples.get(editIndex);
				float length = previewDur();
				active.inSec = in * length;
				// A crop that runs to the end is stored as "no out point".
				active.outSec = out >= 0.999f ? 0f : out * length;
				DjSampler.saveCustom(SamplePackActivity.this, pack);
				paintCropInfo();
				// While playing, a crop change restarts playback at the new crop start so the
				// change can be heard at once.
				if (playing) playFrom(active.inSec);
			}

			@Override public void onSeek(float frac) {
				seekPreview(frac);
			}
		});
		body.addView(wave, ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(180)), 0, 10, 0, 6));

		LinearLayout zoomRow = ui.row();
		zoomRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView zoomOut = actionChip("\u2212", DIM);
		TextView zoomIn = actionChip("+", DIM);
		TextView fit = actionChip("Fit", DIM);
		TextView crop = actionChip("Crop", DIM);
		// A factor below 1 zooms out and above 1 zooms in. Fit shows the whole file and Crop fits
		// the cropped part.
		zoomOut.setOnClickListener(v -> wave.zoomBy(0.6f));
		zoomIn.setOnClickListener(v -> wave.zoomBy(1.6f));
		fit.setOnClickListener(v -> wave.zoomFit());
		crop.setOnClickListener(v -> wave.zoomToCrop());
		zoomRow.addView(zoomOut, Ui.wrap());
		zoomRow.addView(zoomIn, ui.margins(Ui.wrap(), 6, 0, 0, 0));
		zoomRow.addView(fit, ui.margins(Ui.wrap(), 6, 0, 0, 0));
		zoomRow.addView(crop, ui.margins(Ui.wrap(), 6, 0, 0, 0));
		zoomRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
		TextView snapChip = actionChip("Snap", NEON);
		snapChip.setOnClickListener(v -> toggleSnapClick(snapChip));
		zoomRow.addView(snapChip, Ui.wrap());
		body.addView(zoomRow, ui.margins(Ui.fillW(), 0, 0, 0, 8));

		LinearLayout loopCard = ui.col();
		loopCard.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
		loopCard.setBackground(ui.round(CARD, 12, LINE));
		LinearLayout loopHead = ui.row();
		loopHead.setGravity(Gravity.CENTER_VERTICAL);
		loopHead.addView(sectionHead("MAKE A LOOP"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		cropInfo = ui.text("", 12, NEON, true);
		loopHead.addView(cropInfo);
		loopCard.addView(loopHead, Ui.fillW());
		LinearLayout barsRow = ui.row();
		// Lengths are in bars. One beat is 0.25 of a bar because setLoopBars counts 4 beats per
		// bar.
		Object[][] lengths = { { "1 beat", 0.25 }, { "1 bar", 1.0 }, { "2 bars", 2.0 }, { "4 bars", 4.0 }, { "8 bars", 8.0 } };
		for (int i = 0; i < 5; i++) {
			double bars = (Double) lengths[i][1];
			TextView chip = actionChip((String) lengths[i][0], DIM);
			chip.setPadding(0, ui.px(8), 0, ui.px(10));
			chip.setOnClickListener(v -> setLoopBars(bars));
			barsRow.addView(chip, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), i == 0 ? 0 : 4, 0, 0, 0));
		}
		loopCard.addView(barsRow, ui.margins(Ui.fillW(), 0, 8, 0, 0));
		TextView beatOne = actionChip("Beat 1 = crop start", DIM);
		beatOne.setOnClickListener(v -> alignBeatsToCrop());
		loopCard.addView(beatOne, ui.margins(Ui.fillW(), 0, 8, 0, 0));
		checkLab = ui.text("", 13, TEXT, true);
		loopCard.addView(checkLab, ui.margins(Ui.fillW(), 0, 10, 0, 0));
		LinearLayout fixRow = ui.row();
		fixBtn = actionChip("", NEON);
		fixBtn.setOnClickListener(v -> fixCurrent());
		fixRow.addView(fixBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// The button to go back to the original appears only when the sound records a source file.
		if (spec.source != null && !spec.source.isEmpty()) {
			TextView original = actionChip("Back to the original", DIM);
			original.setOnClickListener(v -> restoreOriginal());
			fixRow.addView(original, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 6, 0, 0, 0));
		}
		loopCard.addView(fixRow, ui.margins(Ui.fillW(), 0, 8, 0, 0));
		loopCard.addView(ui.text("Pinch or \u2212/+ to zoom \u00b7 drag the pink handles to crop \u00b7 tap to seek. Press Loop, then Play to hear the crop repeat.",
				11.5f, DIM, false), ui.margins(Ui.fillW(), 0, 8, 0, 0));
		body.addView(loopCard, ui.margins(Ui.fillW(), 0, 0, 0, 10));
		// Must run after checkLab and fixBtn exist, because paintCropInfo also calls paintCheck,
		// which writes to both.
		paintCropInfo();

		LinearLayout bpmCard = ui.col();
		bpmCard.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
		bpmCard.setBackground(ui.round(CARD, 12, LINE));
		// A known BPM is shown. A loop without one waits for detection, and a one-shot is told it
		// needs none.
		bpmLab = ui.text(spec.bpm > 0 ? "BPM  " + spec.bpm
				: spec.mode == 1 ? "BPM  detecting\u2026" : "BPM  not needed: one-shots keep their speed",
				16, TEXT, true);
		bpmCard.addView(bpmLab, Ui.fillW());
		bpmBar = new SeekBar(this);
		// The bar runs 0 to 220. User moves below 40 are raised to 40, and a sound without a BPM
		// starts at 120.
		bpmBar.setMax(220);
		bpmBar.setProgress(Math.max(40, Math.min(220, spec.bpm <= 0 ? 120 : spec.bpm)));
		bpmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Changes made in code, such as a detected BPM, report fromUser false and are
				// skipped, so they neither repeat the label update nor overwrite the value.
				if (!fromUser) return;
				int bpm = Math.max(40, progress);
				pack.samples.get(editIndex).bpm = bpm;
				bpmLab.setText("BPM  " + bpm);
				if (wave != null) wave.setBeats(bpm, 4, previewDur(), beatOffset);
				paintCropInfo();
			}

			@Override public void onStopTrackingTouch(SeekBar bar) {
				// Saves once when the thumb is released rather than on every step of the drag.
				DjSampler.saveCustom(SamplePackActivity.this, pack);
			}

			@Override public void onStartTrackingTouch(SeekBar bar) {}
		});
		bpmCard.addView(bpmBar, ui.margins(Ui.fillW(), 0, 6, 0, 0));
		TextView redetect = actionChip("Re-detect BPM", DIM);
		// true forces a fresh estimate from the decoded audio instead of the cached analysis.
		redetect.setOnClickListener(v -> detectBpm(pack.samples.get(editIndex), true));
		bpmCard.addView(redetect, ui.margins(Ui.wrap(), 0, 4, 0, 0));
		body.addView(bpmCard, ui.margins(Ui.fillW(), 0, 0, 0, 10));

		LinearLayout padRow = ui.row();
		enableBtn = actionChip(spec.enabled ? "Enabled \u2713" : "Disabled", spec.enabled ? NEON : DIM);
		enableBtn.setOnClickListener(v -> toggleEnabledPad());
		TextView rename = actionChip("Rename", DIM);
		rename.setOnClickListener(v -> renameSoundClick());
		padRow.addView(enableBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		padRow.addView(rename, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 8, 0, 0, 0));
		body.addView(padRow, ui.margins(Ui.fillW(), 0, 0, 0, 14));

		LinearLayout navRow = ui.row();
		TextView previous = actionBtn("\u2190 Previous sound", DIM, v -> previousSoundClick());
		// On the last sound the next button reads All sounds and leads back to the sounds page.
		TextView next = actionBtn(editIndex >= pack.samples.size() - 1 ? "All sounds \u2713"
				: "Next sound \u2192", NEON, v -> nextSoundClick());
		navRow.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		navRow.addView(next, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 8, 0, 0, 0));
		body.addView(navRow, Ui.fillW());
		// Runs last because applyAnalysis writes to the labels, bar and waveform built above.
		analyseCurrent();
	}

	/**
	 * Switches between one-shot (0) and loop (1). A running preview restarts from the head so the
	 * new loop or one-shot shape takes effect. A loop with no BPM starts analysis to find one.
	 */
	private void cycleLoopMode(TextView loopChip) {
		DjSampler.PadSpec active = pack.samples.get(editIndex);
		active.mode = active.mode == 1 ? 0 : 1;
		loopChip.setText(active.mode == 1 ? "\u27f3 Loop" : "One-shot");
		loopChip.setTextColor(active.mode == 1 ? 0xFFFFFFFF : TEXT);
		loopChip.setBackground(ui.ripple(DjViews.flat(this, active.mode == 1, NEON, 10), true));
		if (playing) playFrom(currentHeadSec());
		DjSampler.saveCustom(this, pack);
		if (active.mode == 1 && active.bpm <= 0) { analyseCurrent(); }
		paintCropInfo();
	}

	/**
	 * -1 tells playFrom to start at the crop start, and the head is moved there first.
	 */
	private void playFromCropStart() {
		headFrac = wave != null ? wave.inFrac() : 0f;
		if (wave != null) wave.setFrac(headFrac);
		playFrom(-1f);
	}

	/**
	 * Stops playback and puts the head back at the crop start without playing.
	 */
	private void resetHeadToCrop() {
		stopPreview();
		headFrac = wave != null ? wave.inFrac() : 0f;
		if (wave != null) wave.setFrac(headFrac);
	}

	/**
	 * wave.snap is read by wave.snapped, which setLoopBars uses for its start point.
	 */
	private void toggleSnapClick(TextView snapChip) {
		wave.snap = !wave.snap;
		snapChip.setTextColor(wave.snap ? 0xFFFFFFFF : TEXT);
		snapChip.setBackground(ui.ripple(DjViews.flat(this, wave.snap, NEON, 10), true));
	}

	// Starts the beat marks at the crop start.
	private void alignBeatsToCrop() {
		// Restarts the beat grid at the crop start without changing the BPM or the crop.
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		beatOffset = spec.inSec;
		wave.setBeats(spec.bpm, 4, previewDur(), beatOffset);
		App.toast(this, "The beat marks now start at the crop");
	}

	/**
	 * Flips whether the sound is enabled and saves at once. Only the button is repainted.
	 */
	private void toggleEnabledPad() {
		DjSampler.PadSpec active = pack.samples.get(editIndex);
		active.enabled = !active.enabled;
		enableBtn.setText(active.enabled ? "Enabled \u2713" : "Disabled");
		enableBtn.setBackground(ui.ripple(DjViews.flat(this, active.enabled, NEON, 10), true));
		DjSampler.saveCustom(this, pack);
	}

	private void renameSoundClick() {
		DjSampler.PadSpec active = pack.samples.get(editIndex);
		EditText nameInput = ui.input("Label", active.label);
		new SwDialog(this).setTitle("Sample name").setView(nameInput)
				.setPositiveButton("Save", (d, w) -> saveSoundLabel(this, active, nameInput, d, w)).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Saves before moving. On the first sound it goes to the sounds page instead.
	 */
	private void previousSoundClick() { saveCurrentEdits(); if (editIndex > 0) { editIndex--; showEdit(); } else showImportSummary(); }
	/**
	 * Saves before moving. On the last sound it goes to the sounds page instead.
	 */
	private void nextSoundClick() { saveCurrentEdits(); if (editIndex < pack.samples.size() - 1) { editIndex++; showEdit(); } else showImportSummary(); }

	// - BPM: cached analysis first, a fresh estimate on request -

	private void analyseCurrent() {
		// Needs a selected sound whose file exists. A cached analysis is applied at once,
		// otherwise TrackAnalysis.load is asked for it and the result arrives through the
		// callback.
		if (pack == null || editIndex >= pack.samples.size()) return;
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		if (spec.path == null || spec.path.isEmpty()) return;
		File file = new File(spec.path);
		if (!file.exists()) return;
		String path = file.getAbsolutePath();
		TrackAnalysis.Result result = TrackAnalysis.get(path);
		if (result != null) { applyAnalysis(spec, result); return; }
		// Only applied if that sound is still the one being edited.
		TrackAnalysis.load(path, (loadedPath, analysis) -> applyAnalysisIfCurrent(this, path, loadedPath, analysis));
	}

	/**
	 * A null result only updates the label. A detected tempo is written only to a loop that has no
	 * BPM yet, rounded, so 127.6 becomes 128. The time label is always reset to the full duration.
	 */
	private void applyAnalysis(DjSampler.PadSpec spec, TrackAnalysis.Result result) {
		if (result == null) {
			if (bpmLab != null && spec.bpm <= 0)
				bpmLab.setText(spec.mode == 1 ? "BPM  not found: set it with the slider"
						: "BPM  not needed: one-shots keep their speed");
			return;
		}
		if (spec.mode == 1 && spec.bpm <= 0 && result.bpm > 0) {
			spec.bpm = (int) Math.round(result.bpm);
			// Clamped to the bar's 40 to 220 range. This call reports fromUser false, so it does
			// not trigger a save.
			if (bpmBar != null) bpmBar.setProgress(Math.max(40, Math.min(220, spec.bpm)));
			if (bpmLab != null) bpmLab.setText("BPM  " + spec.bpm + "  (detected)");
			DjSampler.saveCustom(this, pack);
			beatOffset = result.firstBeat;
			if (wave != null) wave.setBeats(spec.bpm, 4, previewDur(), beatOffset);
			paintCropInfo();
		} else if (bpmLab != null) {
			bpmLab.setText(spec.bpm > 0 ? "BPM  " + spec.bpm
					: spec.mode == 1 ? "BPM  not found: set it with the slider"
					: "BPM  not needed: one-shots keep their speed");
		}
		float dur = previewDur();
		if (timeLab != null) timeLab.setText(String.format(Locale.US, "0.00s / %.2fs", dur));
	}

	/**
	 * With now false the cached-or-loaded analysis is used. With now true the file is decoded on a
	 * worker thread and its tempo estimated from scratch.
	 */
	private void detectBpm(DjSampler.PadSpec spec, boolean now) {
		if (spec.path == null) return;
		File file = new File(spec.path);
		if (!now) {
			TrackAnalysis.load(file.getAbsolutePath(), (loadedPath, analysis) -> applyAnalysis(spec, analysis));
			return;
		}
		if (bpmLab != null) bpmLab.setText("BPM  detecting\u2026");
		// Uses its own decode and leaves the UI-thread cache fields alone.
		new Thread(new MultiCallRunnable(this, file, spec, 25), "sw-bpm").start();
	}

	/**
	 * A found BPM is saved to the sound even when the user has moved to another one. Views update
	 * only if that same sound, compared by identity, is still on screen.
	 */
	private void applyDetectedBpm(DjSampler.PadSpec spec, int bpm) {
		if (isFinishing() || isDestroyed() || pack == null) return;
		boolean showing = step == Step.EDIT && editIndex < pack.samples.size()
				&& pack.samples.get(editIndex) == spec;
		if (bpm <= 0) {
			if (showing && bpmLab != null)
				bpmLab.setText(spec.bpm > 0 ? "BPM  " + spec.bpm : "BPM  not found: set it with the slider");
			App.toast(this, "Couldn't find a steady beat");
			return;
		}
		spec.bpm = bpm;
		DjSampler.saveCustom(this, pack);
		if (showing) {
			if (bpmBar != null) bpmBar.setProgress(bpm);
			if (bpmLab != null) bpmLab.setText("BPM  " + bpm + "  (re-detected)");
			if (wave != null) wave.setBeats(bpm, 4, previewDur(), beatOffset);
			paintCropInfo();
		}
	}

	/** Tempo of a 44.1 kHz sound, or 0 when no steady beat is found. */
	public static int estimateBpm(short[] pcm) {
		// A tempo counts only when its confidence is above 0.08, and it is rounded to a whole BPM.
		// Anything weaker returns 0, meaning no steady beat.
		if (pcm == null) return 0;
		SampleCheck.Tempo tempo = SampleCheck.tempo(pcm, 44100);
		return tempo.confidence > 0.08 ? (int) Math.round(tempo.bpm) : 0;
	}

	/**
	 * The status line and the action button label depend on the mode. A one-shot that decodes
	 * always passes. A loop is inspected over its crop and tested in order: no BPM, then not whole
	 * beats, then a click at the loop point.
	 */
	private void paintCheck(DjSampler.PadSpec spec) {
		if (checkLab == null) return;
		boolean loop = spec.mode == 1;
		fixBtn.setText(loop ? "\u2728 Fix the loop" : "\u2728 Clean up the sound");
		short[] pcm = fullSound();
		String message;
		boolean good = false;
		if (pcm == null || pcm.length == 0) {
			message = "\u26a0 This sound can't be decoded, so it won't play";
		} else if (!loop) {
			message = "One-shot: plays once at its own speed. Press One-shot to make it a loop";
			good = true;
		} else {
			// Crop bounds in samples, with the start kept inside the data. An out point must be
			// more than 20 ms after the in point, otherwise the loop runs to the end. For example,
			// in 0.5 s and out 2.5 s give 22050 to 110250.
			int start = Math.max(0, Math.min(pcm.length - 1, Math.round(spec.inSec * 44100f)));
			int end = spec.outSec > spec.inSec + 0.02f
					? Math.min(pcm.length, Math.round(spec.outSec * 44100f)) : pcm.length;
			// The end passed in is at least start + 2, so the inspected range is never empty.
			SampleCheck.Inspection inspection = SampleCheck.inspect(pcm, start,
					Math.max(start + 2, end), 44100, spec.bpm);
			if (spec.bpm <= 0) message = "\u26a0 No BPM yet: it can't stay in time";
			else if (!inspection.wholeBeats)
				message = String.format(Locale.US, "\u26a0 %.2f beats: not whole beats, so it will drift",
						inspection.beats);
			else if (inspection.click) message = "\u26a0 The loop point clicks";
			else { message = "\u2713 Whole beats and a clean loop point"; good = true; }
		}
		checkLab.setText(message);
		checkLab.setTextColor(good ? 0xFF2BE38B : 0xFFFFC24A);
	}

	/**
	 * Length is the crop, or from the in point to the end when there is no out point. Beats are
	 * length × BPM / 60. For example, 4 s at 120 BPM is 8.0 beats, shown as 2 bars ✓.
	 */
	private void paintCropInfo() {
		if (cropInfo == null || pack == null || editIndex >= pack.samples.size()) return;
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		float dur = previewDur();
		float end = spec.outSec > spec.inSec ? spec.outSec : dur;
		float length = end - spec.inSec;
		String info = String.format(Locale.US, "%.2f s", length);
		if (spec.bpm > 0) {
			double beats = length * spec.bpm / 60.0;
			info = info.concat(String.format(Locale.US, " \u00b7 %.1f beats", beats));
			// Close to a whole number of 4/4 bars.
			if (Math.abs(beats - Math.rint(beats)) < 0.06 && Math.rint(beats) % 4.0 == 0.0 && beats >= 3.5)
				info = info + " \u00b7 " + Math.round(beats / 4.0) + " bars \u2713";
		}
		cropInfo.setText(info);
		// The check is repainted whenever the crop text is, so crop, BPM and mode changes all
		// refresh it.
		paintCheck(spec);
	}

	// - Library -

	private void showLibrary() {
		// Clearing the open pack keeps a late import callback from navigating. The subtitle names
		// the deck only when one was passed in.
		pack = null;
		testPack = null;
		enter(Step.LIBRARY, "Sample Maker", "Download a pack and it loads into the sampler"
				+ (playDeck >= 0 ? " on deck ".concat(playDeck == 0 ? "A" : "B") : ""));
		TextView loading = ui.text("Loading the library\u2026", 13.5f, DIM, false);
		loading.setGravity(Gravity.CENTER);
		loading.setPadding(0, ui.px(24), 0, 0);
		body.addView(loading, Ui.fillW());
		SampleLibrary.list(this, (packs, error) -> populateLibrary(packs, error));
	}

	private void populateLibrary(JSONArray packs, String offlineReason) {
		// The list can arrive after the user has left the library, and a late result is then
		// dropped.
		if (step != Step.LIBRARY) return;
		body.removeAllViews();
		// A null array means loading failed, and Try again reloads the page. An empty array means
		// the library has no packs.
		if (packs == null) {
			TextView offline = ui.text(offlineReason != null ? offlineReason : "Couldn't load the library",
					14, PINK, false);
			offline.setGravity(Gravity.CENTER);
			offline.setPadding(0, ui.px(24), 0, ui.px(10));
			body.addView(offline, Ui.fillW());
			body.addView(actionBtn("Try again", NEON, v -> showLibrary()), Ui.fillW());
			return;
		}
		if (packs.length() == 0) {
			TextView none = ui.text("No packs in the library yet.", 14, DIM, false);
			none.setGravity(Gravity.CENTER);
			none.setPadding(0, ui.px(24), 0, 0);
			body.addView(none, Ui.fillW());
			return;
		}
		for (int i = 0; i < packs.length(); i++) {
			// Entries that are not JSON objects are skipped.
			JSONObject pack = packs.optJSONObject(i);
			if (pack != null)
				body.addView(libraryRow(pack), ui.margins(Ui.fillW(), 0, 0, 0, 10));
		}
	}

	private View libraryRow(JSONObject pack) {
		String id = pack.optString("id");
		String name = pack.optString("name");
		// A negative value is treated as not installed, which the updatable test below relies on.
		int installed = SampleLibrary.installedVersion(this, id);
		int latest = pack.optInt("version", 1);
		// For example, installed 3 and latest 3 is current, installed 2 and latest 3 can be
		// updated, and installed -1 is neither, so the card offers a download.
		boolean current = installed >= latest;
		boolean updatable = installed >= 0 && installed < latest;
		boolean review = "pending".equals(pack.optString("status"));
		JSONArray mapSet = pack.optJSONArray("pads");
		int sounds = mapSet == null ? 0 : mapSet.length();
		// zipSize is used when positive, otherwise size, and a missing value counts as 0 bytes.
		long bytes = pack.optLong(pack.optLong("zipSize", 0) > 0 ? "zipSize" : "size");

		LinearLayout card = ui.col();
		card.setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
		card.setBackground(ui.round(CARD, 16, pack.optBoolean("default") ? NEON : LINE));

		LinearLayout top = ui.row();
		FrameLayout logo = new FrameLayout(this);
		GradientDrawable swatch = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] { 0xFF1466E0, 0xFF8A3CE0 });
		swatch.setCornerRadius(ui.px(12));
		logo.setBackground(swatch);
		// Clips the cover image to the swatch's rounded outline.
		logo.setClipToOutline(true);
		ImageView placeholder = new ImageView(this);
		placeholder.setImageResource(R.drawable.ic_music);
		placeholder.setColorFilter(0xCCFFFFFF);
		logo.addView(placeholder, new FrameLayout.LayoutParams(ui.px(36), ui.px(36), Gravity.CENTER));
		// isNull is checked first so a JSON null cover is treated as no cover.
		String coverPath = pack.isNull("cover") ? "" : pack.optString("cover", "");
		if (!coverPath.isEmpty()) {
			ImageView cover = new ImageView(this);
			cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			logo.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			AppConfig.image(cover, SampleLibrary.api(this).abs(coverPath));
		}
		top.addView(logo, ui.margins(Ui.lp(ui.px(104), ui.px(104)), 0, 0, 12, 0));

		LinearLayout text = ui.col();
		text.addView(ui.ellipsize(ui.text(name, 18, TEXT, true), 2), Ui.fillW());
		if (!pack.optString("author").isEmpty())
			text.addView(ui.ellipsize(ui.text("by " + pack.optString("author"),
					13, DIM, false), 1), Ui.fillW());
		LinearLayout tags = ui.row();
		tags.setGravity(Gravity.CENTER_VERTICAL);
		// Only one badge is shown, by priority: pending status, then default, then featured.
		String badge = review ? "IN REVIEW" : pack.optBoolean("default") ? "DEFAULT"
				: pack.optBoolean("featured") ? "FEATURED" : "";
		if (!badge.isEmpty())
			tags.addView(packTag(badge, review ? PINK : NEON), ui.margins(Ui.wrap(), 0, 0, 6, 0));
		if (!pack.optString("genre").isEmpty())
			tags.addView(packTag(pack.optString("genre").toUpperCase(Locale.US), DIM),
					ui.margins(Ui.wrap(), 0, 0, 6, 0));
		tags.addView(packTag(pack.optString("priceLabel", "FREE"),
				pack.optBoolean("paid") ? PINK : 0xFF2BE38B));
		if (tags.getChildCount() > 0) text.addView(tags, ui.margins(Ui.fillW(), 0, 6, 0, 0));
		StringBuilder meta = new StringBuilder();
		if (pack.optDouble("bpm", 0) > 0) meta.append(Math.round(pack.optDouble("bpm"))).append(" BPM \u00b7 ");
		meta.append(sounds).append(sounds == 1 ? " sound \u00b7 " : " sounds \u00b7 ")
				.append(SampleLibrary.mb(bytes));
		if (pack.optInt("downloads") > 0) {
			meta.append(" \u00b7 ").append(pack.optInt("downloads"))
					.append(pack.optInt("downloads") == 1 ? " download" : " downloads");
		}
		text.addView(ui.text(meta.toString(), 12.5f, DIM, false), ui.margins(Ui.fillW(), 0, 6, 0, 0));
		top.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		card.addView(top, Ui.fillW());

		String info = pack.optString("description");
		if (!info.isEmpty()) {
			TextView desc = ui.text(info, 13.5f, TEXT, false);
			desc.setMaxLines(3);
			desc.setEllipsize(TextUtils.TruncateAt.END);
			// Tapping the description switches between 3 lines and up to 100.
			desc.setOnClickListener(v -> desc.setMaxLines(desc.getMaxLines() == 3 ? 100 : 3));
			card.addView(desc, ui.margins(Ui.fillW(), 0, 10, 0, 0));
		}

		StringBuilder names = new StringBuilder();
		// Pad labels are joined with separators, and loop pads get a loop mark.
		for (int p = 0; p < sounds; p++) {
			JSONObject one = mapSet.optJSONObject(p);
			if (one != null) {
				if (names.length() > 0) names.append("  \u00b7  ");
				names.append(one.optString("label")).append(one.optInt("mode") == 1 ? " \u27f3" : "");
			}
		}
		card.addView(ui.text(names.toString(), 12.5f, DIM, false), ui.margins(Ui.fillW(), 0, 8, 0, 0));

		ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		progress.setProgressTintList(ColorStateList.valueOf(NEON));
		progress.setVisibility(View.GONE);
		TextView status = ui.text("", 12.5f, NEON, false);
		status.setVisibility(View.GONE);

		LinearLayout actions = ui.row();
		actions.setGravity(Gravity.CENTER_VERTICAL);
		// An installed current pack offers load and test buttons. A pack not owned offers a buy
		// button, and owned counts as true when absent. Otherwise the card offers a download, or
		// an update when an older version is installed.
		if (current) {
			// With a deck chosen, one wider load button replaces the three deck buttons. Opened
			// from the mixer, the screen closes after loading.
			if (playDeck >= 0) actions.addView(actionBtn(
					"Load on deck ".concat(playDeck == 0 ? "A" : "B"), NEON,
					v -> { loadIntoSampler(id, name, playDeck); if (fromMixer) finish(); }),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
			else {
				actions.addView(actionBtn("Deck A", NEON, v -> loadIntoSampler(id, name, 0)),
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				actions.addView(actionBtn("Deck B", PINK, v -> loadIntoSampler(id, name, 1)),
						ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 6, 0, 0, 0));
				actions.addView(actionBtn("Both", 0xFF1466E0, v -> loadIntoSampler(id, name, -1)),
						ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 6, 0, 0, 0));
			}
			actions.addView(actionBtn("Test", DIM, v -> showLibraryTest(id)),
					ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 6, 0, 0, 0));
		} else if (!pack.optBoolean("owned", true)) {
			actions.addView(actionBtn("Buy \u00b7 " + pack.optString("priceLabel"), PINK,
							v -> buyPack(this, pack)),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		} else {
			TextView download = actionBtn((updatable ? "Update" : "Download") + " \u00b7 "
					+ SampleLibrary.mb(bytes), NEON, null);
			// The button is disabled during the install. An error turns it back on and shows the
			// message in pink. Success loads the pack onto playDeck, where -1 means both decks,
			// then closes for the mixer or redraws the library.
			download.setOnClickListener(v -> {
				download.setEnabled(false);
				download.setAlpha(0.5f);
				progress.setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);
				status.setTextColor(NEON);
				status.setText("Starting\u2026");
				SampleLibrary.install(this, pack, (percent, message) -> {
					progress.setProgress(percent);
					status.setText(message);
				}, (result, error) -> {
					if (error != null) {
						download.setEnabled(true);
						download.setAlpha(1f);
						progress.setVisibility(View.GONE);
						status.setTextColor(PINK);
						status.setText(error);
						return;
					}
					loadIntoSampler(id, name, playDeck);
					if (fromMixer) finish();
					else if (step == Step.LIBRARY) showLibrary();
				});
			});
			actions.addView(download, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		card.addView(actions, ui.margins(Ui.fillW(), 0, 12, 0, 0));
		card.addView(progress, ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(6)), 0, 10, 0, 0));
		card.addView(status, ui.margins(Ui.fillW(), 0, 4, 0, 0));
		return card;
	}

	private void loadIntoSampler(String id, String name, int deck) {
		// A pack id with no loaded slot returns without a message.
		int slot = SampleLibrary.packIndex(id);
		if (slot < 0) return;
		if (deck >= 0) DjSampler.setPack(this, deck, slot);
		else DjSampler.setPack(this, slot);
		App.toast(this, name + " loaded on "
				+ (deck == 0 ? "deck A" : deck == 1 ? "deck B" : "both decks"));
	}

	/**
	 * Static so it needs only an Activity. Without sign-in it offers the account screen. Otherwise
	 * it shows the price, and the button that opens the buy page appears only when buyUrl is not
	 * empty.
	 */
	public static void buyPack(Activity activity, JSONObject pack) {
		if (!Account.signedIn(activity)) {
			new SwDialog(activity).setTitle("Sign in to buy")
					.setMessage(pack.optString("name") + " unlocks on your SyncWave account, so sign in first.")
					.setPositiveButton("Sign in", (d, w) ->
							activity.startActivity(new Intent(activity, AccountActivity.class)))
					.setNegativeButton("Cancel", null).show();
			return;
		}
		String buyUrl = pack.optString("buyUrl");
		com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = new SwDialog(activity)
				.setTitle(pack.optString("name") + " \u00b7 " + pack.optString("priceLabel"))
				.setMessage((buyUrl.isEmpty() ? "Contact the SyncWave team to buy this pack."
						: "You pay on the seller's page.")
						+ " Your account (" + Account.name(activity)
						+ ") then gets access, and Download appears here.")
				.setNegativeButton("Close", null);
		if (!buyUrl.isEmpty()) {
			dialog.setPositiveButton("Open the buy page", (d, w) -> {
				try {
					// CATEGORY_BROWSABLE asks for a browser-capable handler. Any failure to start
					// one shows a toast.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl))
							.addCategory(Intent.CATEGORY_BROWSABLE));
				} catch (Exception e) {
					App.toast(activity, "Couldn't open the browser");
				}
			});
		}
		dialog.show();
	}

	// - Bundles: 8 sounds plus a preset, imported in one go -

	private void onBundle(List<Uri> uris) {
		// Nothing happens for a cancelled pick. The dialog cannot be cancelled and stays up until
		// finishBundleImport dismisses it.
		if (uris == null || uris.isEmpty()) return;
		ProgressBar spin = new ProgressBar(this);
		spin.setPadding(0, ui.px(16), 0, ui.px(16));
		AlertDialog dialog = new SwDialog(this).setTitle("Importing bundle\u2026")
				.setView(spin).setCancelable(false).show();
		new Thread(() -> importBundleInBackground(uris, dialog), "sw-bundle").start();
	}

	/**
	 * Runs on the worker thread. Any exception becomes the message shown to the user, with "Import
	 * failed" when the exception has no message.
	 */
	private void importBundleInBackground(List<Uri> uris, AlertDialog dialog) {
		SampleBundle.Result made = null;
		String failure = null;
		try { made = SampleBundle.importFrom(this, uris); }
		catch (Exception e) { failure = e.getMessage() == null ? "Import failed" : e.getMessage(); }
		final String error = failure;
		final SampleBundle.Result result = made;
		handler.post(() -> finishBundleImport(dialog, error, result));
	}

	/**
	 * Runs on the UI thread. It does nothing if the activity is finishing, and a failure offers to
	 * pick the files again.
	 */
	private void finishBundleImport(AlertDialog dialog, String failure,
	                                SampleBundle.Result made) {
		if (isFinishing() || isDestroyed()) return;
		dialog.dismiss();
		if (failure != null) {
			new SwDialog(this).setTitle("Couldn\u2019t import that bundle").setMessage(failure
					+ "\n\nA bundle is 8 sounds plus one preset .json (or a .zip of them). "
					+ "Open \u201cWhat goes in a bundle?\u201d for the format.")
					.setPositiveButton("Try again", (d, w) -> pickBundle.launch(BUNDLE_TYPES))
					.setNegativeButton("Close", null).show();
		} else bundleDone(made);
	}

	/**
	 * The list is drawn first so the result dialog sits over the refreshed packs. The count is
	 * capped at 8, so a 10-sound bundle reports 8 sounds on its pads.
	 */
	private void bundleDone(SampleBundle.Result made) {
		DjSampler.CustomPack bundled = made.pack;
		showList();
		StringBuilder note = new StringBuilder(
				Math.min(bundled.samples.size(), 8) + " sounds are on its pads.");
		for (String n : made.notes) note.append("\n\u2022 ").append(n);
		new SwDialog(this)
				.setTitle("Imported \u201c" + bundled.name + "\u201d")
				.setMessage(note.toString())
				.setPositiveButton("Use on the decks", (d, w) -> assignPackToPads(bundled))
				.setNeutralButton("Review sounds", (d, w) -> openPack(bundled))
				.setNegativeButton("Done", null).show();
	}

	private void showLibraryTest(String id) {
		// Matches the custom pack whose id equals SampleLibrary.safe(id). Without a match the page
		// stays as it is.
		for (DjSampler.CustomPack pack : DjSampler.customs()) {
			if (pack.id.equals(SampleLibrary.safe(id))) { showTest(pack); break; }
		}
	}

	/**
	 * Clears the open pack and redraws every custom pack, or a hint when there are none.
	 */
	private void showList() {
		pack = null;
		testPack = null;
		enter(Step.LIST, "Sample Maker", "Your pads for the DJ sampler: tap a pack to open it");

		List<DjSampler.CustomPack> packs = DjSampler.customs();
		if (packs.isEmpty()) {
			TextView hint = ui.text("No packs yet. Download one from the Library, or make your own in Create.", 14, DIM, false);
			hint.setGravity(Gravity.CENTER);
			hint.setPadding(ui.px(16), ui.px(32), ui.px(16), ui.px(16));
			body.addView(hint, Ui.fillW());
			return;
		}
		for (DjSampler.CustomPack p : packs) {
			body.addView(packRow(p), ui.margins(Ui.fillW(), 0, 0, 0, 10));
		}
	}

	// - Test: the pack on the real pads, against a demo beat -

	private void showTest(DjSampler.CustomPack packNow) {
		// Saves first when coming from the editor. testPack is what paintTestPads reads. A running
		// demo keeps its tempo, and otherwise the tempo is taken from the pack's most common BPM.
		if (step == Step.EDIT) saveCurrentEdits();
		pack = packNow;
		testPack = packNow;
		int packIndex = DjSampler.indexOf(packNow);
		SamplerSync.forgetPack(packIndex);
		if (!SamplerSync.demoPlaying()) testBpm = packBpm(packNow);
		enter(Step.TEST, packNow.name, "Pads lock to a demo beat, just like on the decks");

		LinearLayout beatRow = ui.row();
		beatRow.setGravity(Gravity.CENTER_VERTICAL);
		beatRow.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
		beatRow.setBackground(ui.round(CARD, 12, LINE));
		testBeatBtn = actionChip("", NEON);
		testBeatBtn.setOnClickListener(v -> toggleDemoBeat());
		beatRow.addView(testBeatBtn, Ui.wrap());
		beatRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
		// Steps of -5, -1, +1 and +5 BPM, with the BPM label placed after the second chip so it
		// sits between -1 and +1.
		int[] steps = { -5, -1, 1, 5 };
		for (int i = 0; i < 4; i++) {
			int delta = steps[i];
			TextView chip = actionChip((delta > 0 ? "+" : "\u2212") + Math.abs(delta), DIM);
			chip.setOnClickListener(v -> setTestBpm(testBpm + delta));
			beatRow.addView(chip, ui.margins(Ui.wrap(), 4, 0, 0, 0));
			if (i == 1) {
				testBpmLab = ui.text("", 16, TEXT, true);
				testBpmLab.setGravity(Gravity.CENTER);
				testBpmLab.setMinWidth(ui.px(72));
				beatRow.addView(testBpmLab, ui.margins(Ui.wrap(), 6, 0, 2, 0));
			}
		}
		body.addView(beatRow, ui.margins(Ui.fillW(), 0, 4, 0, 8));

		LinearLayout styleRow = ui.row();
		styleRow.setGravity(Gravity.CENTER_VERTICAL);
		styleRow.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
		styleRow.setBackground(ui.round(CARD, 12, LINE));
		TextView style = actionChip(SamplerSync.DEMO_STYLES[SamplerSync.demoStyle][0] + "  \u25be", NEON);
		style.setOnClickListener(v -> pickDemoStyle(style, v));
		styleRow.addView(style, Ui.wrap());
		styleRow.addView(ui.text("VOL", 10, DIM, true), ui.margins(Ui.wrap(), 14, 0, 6, 0));
		SeekBar volume = new SeekBar(this);
		volume.setMax(150);
		// The bar runs 0 to 150, which maps to a demo volume of 0 to 1.5.
		volume.setProgress(Math.round(SamplerSync.demoVolume * 100f));
		TextView volPct = ui.text(Math.round(SamplerSync.demoVolume * 100f) + "%", 11, TEXT, true);
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Applied on every change, not only the user's, so the volume follows the bar
				// live.
				SamplerSync.setDemoVolume(progress / 100f);
				volPct.setText(progress + "%");
			}

			@Override public void onStartTrackingTouch(SeekBar bar) {}

			@Override public void onStopTrackingTouch(SeekBar bar) {}
		});
		styleRow.addView(volume, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		styleRow.addView(volPct, ui.margins(Ui.wrap(), 4, 0, 0, 0));
		body.addView(styleRow, ui.margins(Ui.fillW(), 0, 0, 0, 12));

		for (int row = 0; row < 2; row++) {
			LinearLayout padRow = ui.row();
			for (int col = 0; col < 4; col++) {
				// Pads are numbered row by row. For example, row 1 column 2 is pad 6.
				int index = row * 4 + col;
				TextView pad = ui.text("", 14, 0xFFFFFFFF, true);
				pad.setGravity(Gravity.CENTER);
				pad.setMinHeight(ui.px(92));
				pad.setOnClickListener(v -> hitTestPad(packIndex, index));
				testPads[index] = pad;
				padRow.addView(pad, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
						col == 0 ? 0 : 8, 0, 0, 0));
			}
			body.addView(padRow, ui.margins(Ui.fillW(), 0, row == 0 ? 0 : 8, 0, 0));
		}
		String[] quantNames = SamplerSync.QUANT_NAMES;
		body.addView(ui.text("One-shots land on the next "
				+ quantNames[SamplerSync.quantIndex(this, false)].toLowerCase(Locale.US) + ", loops on the next "
				+ quantNames[SamplerSync.quantIndex(this, true)].toLowerCase(Locale.US)
				+ " (DJ settings \u2192 Samples). Change the tempo while a loop plays: it follows on the beat.",
				12.5f, DIM, false), ui.margins(Ui.fillW(), 4, 14, 4, 12));
		paintTestBeat();
		paintTestPads();
		// Any pending tick is removed before posting, so only one repaint loop runs.
		handler.removeCallbacks(testTick);
		handler.postDelayed(testTick, 200);
	}

	/**
	 * Starting the demo can fail, and a toast then says the audio engine is missing. The button is
	 * repainted either way.
	 */
	private void toggleDemoBeat() {
		if (SamplerSync.demoPlaying()) SamplerSync.stopDemo();
		else if (!SamplerSync.startDemo(this, testBpm))
			App.toast(this, "The audio engine isn't available on this phone");
		paintTestBeat();
	}

	private void pickDemoStyle(TextView style, View anchor) {
		PopupMenu menu = new PopupMenu(this, anchor);
		for (int i = 0; i < SamplerSync.DEMO_STYLES.length; i++)
			menu.getMenu().add(0, i, i, (i == SamplerSync.demoStyle ? "\u2713 " : "")
					+ SamplerSync.DEMO_STYLES[i][0]);
		menu.setOnMenuItemClickListener(item -> changeDemoStyle(this, style, item));
		menu.show();
	}

	// A pad press starts the demo beat first, so the pad has something to lock to.
	private void hitTestPad(int packIndex, int pad) {
		// A pad press is ignored when the demo is off and cannot be started.
		if (!SamplerSync.demoPlaying() && !SamplerSync.startDemo(this, testBpm)) return;
		SamplerSync.triggerPack(this, 2, packIndex, pad, true);
		paintTestBeat();
		// Repaints shortly after the trigger so the looping outline shows the pad's new state.
		handler.postDelayed(() -> paintTestPads(), 60);
	}

	private void paintTestBeat() {
		if (testBeatBtn == null) return;
		boolean on = SamplerSync.demoPlaying();
		testBeatBtn.setText(on ? "\u25a0 Stop beat" : "\u25b6 Demo beat");
		testBeatBtn.setTextColor(on ? 0xFFFFFFFF : TEXT);
		testBeatBtn.setBackground(ui.round(on ? 0xFF1466E0 : CARD, 8, on ? NEON : LINE));
		if (testBpmLab != null) testBpmLab.setText(Math.round(testBpm) + " BPM");
	}

	/**
	 * Reads each pad's state from DjSampler by pack index and position, not from testPack's own
	 * list. A pad with a loop playing gets a white border.
	 */
	private void paintTestPads() {
		if (testPack == null) return;
		int packIndex = DjSampler.indexOf(testPack);
		for (int i = 0; i < testPads.length; i++) {
			TextView pad = testPads[i];
			if (pad == null) continue;
			boolean enabled = DjSampler.enabledIn(packIndex, i);
			boolean loop = DjSampler.modeIn(packIndex, i) == 1;
			boolean looping = SamplerSync.looping(2, i);
			int bpm = DjSampler.bpmIn(packIndex, i);
			pad.setText(enabled
					? DjSampler.labelIn(packIndex, i) + (loop ? " \u27f3" : "") + "\n"
							+ (bpm > 0 ? bpm + " BPM" : "\u2014 BPM")
					: "\u2014");
			pad.setAlpha(enabled ? 1f : 0.35f);
			pad.setBackground(ui.round(PAD_COLORS[i % PAD_COLORS.length], 12, looping ? 0xFFFFFFFF : 0));
		}
	}

	/**
	 * Ends the repaint loop and stops the demo beat. enter calls it when leaving the test page.
	 */
	private void stopTest() {
		handler.removeCallbacks(testTick);
		SamplerSync.stopDemo();
	}

	/**
	 * DIM gives a dark neutral fill. Any other colour fills the button, always with white text.
	 */
	private TextView actionBtn(String label, int color, View.OnClickListener open) {
		TextView button = ui.text(label, 14, 0xFFFFFFFF, true);
		button.setGravity(Gravity.CENTER);
		button.setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
		button.setBackground(ui.ripple(ui.round(color == DIM ? 0xFF1A2230 : color, 12, 0), true));
		button.setOnClickListener(open);
		return button;
	}

	private TextView sectionHead(String label) {
		TextView head = ui.text(label, 11.5f, DIM, true);
		head.setLetterSpacing(0.12f);
		return head;
	}

	/**
	 * DIM gives an unselected chip with a NEON accent and TEXT lettering. Any other colour gives a
	 * selected chip in that colour with white text.
	 */
	private TextView actionChip(String label, int color) {
		TextView chip = ui.text(label, 12, color == DIM ? TEXT : 0xFFFFFFFF, true);
		chip.setGravity(Gravity.CENTER);
		chip.setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(10));
		chip.setBackground(ui.ripple(DjViews.flat(this, color != DIM, color == DIM ? NEON : color, 10), true));
		return chip;
	}

	private Drawable panel() {
		GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xFF141B26, 0xFF0C121B });
		shade.setCornerRadius(ui.px(14));
		shade.setStroke(Math.max(1, ui.px(1)), LINE);
		return shade;
	}

	// Normalised peak per column, for drawing the waveform.
	private static float[] peaksFromPcm(short[] pcm) {
		// Uses between 256 and 8192 columns, about one per 64 samples. For example, 44100 samples
		// give 689 columns of 64. Short files use a span of 1, and columns past the end stay 0.
		if (pcm == null || pcm.length == 0) return null;
		int columns = Math.min(8192, Math.max(256, pcm.length / 64));
		float[] peaks = new float[columns];
		int span = Math.max(1, pcm.length / columns);
		for (int i = 0; i < columns; i++) {
			float loudest = 0;
			for (int s = i * span, end = Math.min(pcm.length, s + span); s < end; s++)
				loudest = Math.max(loudest, Math.abs(pcm[s]) / 32768f);
			peaks[i] = loudest;
		}
		// Peaks are scaled so the loudest becomes 1. The 0.001 floor keeps silence from dividing
		// by zero.
		float scale = 0.001f;
		for (float peak : peaks) scale = Math.max(scale, peak);
		for (int i = 0; i < columns; i++) peaks[i] /= scale;
		return peaks;
	}

	/**
	 * Length of the whole decoded file in seconds, or 1 when it cannot be decoded, so callers can
	 * always divide by it.
	 */
	private float previewDur() {
		short[] pcm = fullSound();
		return pcm == null || pcm.length == 0 ? 1f : pcm.length / 44100f;
	}

	/** The whole decoded file of the selected sound, cached by path. */
	private short[] fullSound() {
		if (pack == null || editIndex >= pack.samples.size()) return null;
		String path = pack.samples.get(editIndex).path;
		if (path == null) return null;
		// Decodes only when the selected path differs from the cached one.
		if (!path.equals(fullPath)) { fullPcm = DjSampler.decodeFile(new File(path)); fullPath = path; }
		return fullPcm;
	}

	/** Plays the selected sound's crop from fromSec, or from the crop start when fromSec is negative. */
	private void playFrom(float fromSec) {
		// Any running track is stopped first. The crop is cut out in samples, and an out point
		// within 20 ms of the in point means to the end. For example, in 1 s and out 3 s give
		// samples 44100 to 132300. An empty range falls back to the whole file.
		if (pack == null || editIndex >= pack.samples.size()) return;
		stopPreview();
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		short[] pcm = fullSound();
		if (pcm == null || pcm.length == 0) { App.toast(this, "Can't decode audio"); return; }
		int startSample = Math.max(0, Math.min(pcm.length - 1, Math.round(spec.inSec * 44100)));
		int endSample = spec.outSec > spec.inSec + 0.02f
				? Math.min(pcm.length, Math.round(spec.outSec * 44100)) : pcm.length;
		if (endSample <= startSample) { startSample = 0; endSample = pcm.length; }
		previewFrom = startSample;
		previewPcm = new short[endSample - startSample];
		System.arraycopy(pcm, startSample, previewPcm, 0, previewPcm.length);
		// Loops are reshaped by PadAudio, first startOnSound, then cut to the length fold returns,
		// never below one sample.
		if (spec.mode == 1) {
			short[] started = PadAudio.startOnSound(previewPcm, 44100, true);
			if (started == previewPcm) started = previewPcm.clone();
			previewPcm = Arrays.copyOf(started, Math.max(1, PadAudio.fold(started, 44100)));
		}
		// The resume point is counted in samples of the slice. For example, fromSec 2.0 with the
		// crop at 1 s gives 44100.
		int resumeAt = fromSec < 0 ? 0
				: Math.max(0, Math.min(previewPcm.length - 1,
						Math.round(fromSec * 44100) - startSample));
		try {
			// In static mode the whole slice is written once. The buffer is two bytes per sample,
			// for 16-bit mono.
			preview = new AudioTrack.Builder()
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
					.setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
					.setTransferMode(AudioTrack.MODE_STATIC)
					.setBufferSizeInBytes(previewPcm.length * 2).build();
			preview.write(previewPcm, 0, previewPcm.length);
			previewLoop = spec.mode == 1;
			// A loop repeats the whole slice, and -1 means repeat forever.
			if (previewLoop) preview.setLoopPoints(0, previewPcm.length, -1);
			if (resumeAt > 0) preview.setPlaybackHeadPosition(resumeAt);
			preview.play();
			playing = true;
			if (playBtn != null) playBtn.setText("\u25a0 Stop");
			// Starts the head tick. Any failure above shows a toast and releases whatever track
			// was built.
			handler.post(tickPlay);
		} catch (Throwable t) { App.toast(this, "Playback failed"); stopPreview(); }
	}

	/**
	 * Clears playing and the field before stopping the track, so a tick that runs next sees no
	 * preview.
	 */
	private void stopPreview() {
		playing = false;
		handler.removeCallbacks(tickPlay);
		if (playBtn != null) playBtn.setText("\u25b6 Play");
		AudioTrack t = preview; preview = null;
		if (t != null) { try { t.stop(); t.release(); } catch (Throwable ignored) {} }
	}

	// Plays on from the head when it sits inside the crop, else from the crop start.
	private void togglePreview() {
		// For example, with a crop of 1 to 3 s, a head at 2 s plays on from 2 s. A head at 2.99 s,
		// within 20 ms of the end, or outside the crop starts again at the crop start.
		if (playing) { stopPreview(); return; }
		playFrom(wave != null && wave.inFrac() * previewDur() <= currentHeadSec()
				&& currentHeadSec() < cropEndSec() - 0.02f ? currentHeadSec() : -1f);
	}

	/**
	 * Moves the head and, only while playing, restarts playback there.
	 */
	private void seekPreview(float frac) {
		headFrac = frac;
		if (wave != null) wave.setFrac(frac);
		if (playing) playFrom(frac * previewDur());
	}

	private float currentHeadSec() { return headFrac * previewDur(); }
	/**
	 * End of the crop in seconds, or the file's length when there is no out point.
	 */
	private float cropEndSec() {
		if (pack == null || editIndex >= pack.samples.size()) return 0;
		DjSampler.PadSpec p = pack.samples.get(editIndex);
		return p.outSec > p.inSec ? p.outSec : previewDur();
	}

	/** Rewrites the selected sound so it plays cleanly, on a worker thread. */
	private void fixCurrent() {
		// The sound's settings are copied into the options on the UI thread. compose runs on a
		// worker, and a failure leaves the sound as it was and says so.
		if (pack == null || editIndex >= pack.samples.size()) return;
		DjSampler.CustomPack target = pack;
		DjSampler.PadSpec spec = target.samples.get(editIndex);
		stopPreview();
		SampleCheck.Options options = new SampleCheck.Options();
		options.fileName = spec.file;
		options.mode = spec.mode;
		options.bpm = spec.bpm;
		options.inSec = spec.inSec;
		options.outSec = spec.outSec;
		ProgressBar spin = new ProgressBar(this);
		spin.setPadding(0, ui.px(16), 0, ui.px(16));
		AlertDialog dialog = new SwDialog(this).setTitle("Fixing the sound\u2026")
				.setView(spin).setCancelable(false).show();
		new Thread(new DeferredCall2(this, spec, options, dialog, target, 4), "sw-sample-fix").start();
	}

	/** Puts the selected sound's original file back, or says it is gone. */
	private void restoreOriginal() {
		// A false from SampleComposer.restore means the original file is gone, and nothing is
		// changed.
		if (pack == null || editIndex >= pack.samples.size()) return;
		stopPreview();
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		if (!SampleComposer.restore(spec)) {
			App.toast(this, "The original file isn't in the pack folder any more");
			return;
		}
		soundChanged(pack);
	}

	// The sound's file changed: drop the cached audio and redraw.
	private void soundChanged(DjSampler.CustomPack packNow) {
		// Clearing the cache makes the next fullSound decode the new file. The editor is rebuilt
		// only if that pack is still open on the edit page.
		fullPath = null;
		fullPcm = null;
		DjSampler.saveCustom(this, packNow);
		SamplerSync.forgetPack(DjSampler.indexOf(packNow));
		if (pack == packNow && step == Step.EDIT) showEdit();
	}

	/**
	 * Saves only when a valid sound is selected, then calls SamplerSync.forgetPack for the pack's
	 * index.
	 */
	private void saveCurrentEdits() {
		if (pack != null && editIndex >= 0 && editIndex < pack.samples.size()) {
			DjSampler.saveCustom(this, pack);
			SamplerSync.forgetPack(DjSampler.indexOf(pack));
		}
	}

	// Crops a loop of whole bars from the (snapped) crop start.
	private void setLoopBars(double bars) {
		// Needs a BPM. Length is bars × 4 × 60 / BPM, so 2 bars at 120 BPM is 4 s, taken from the
		// snapped crop start. A loop running more than 10 ms past the end is refused. For example,
		// 3 s left at 120 BPM reports 6 beats.
		DjSampler.PadSpec spec = pack.samples.get(editIndex);
		if (spec.bpm <= 0) { App.toast(this, "Set the BPM with the slider first"); return; }
		float durationSeconds = previewDur();
		float startFrac = wave.snapped(spec.inSec / durationSeconds);
		float from = startFrac * durationSeconds;
		float to = from + (float) (bars * 4.0 * 60.0 / spec.bpm);
		if (to > durationSeconds + 0.01f) {
			App.toast(this, String.format(Locale.US,
					"Only %.1f beats left after the crop start",
					(durationSeconds - from) * spec.bpm / 60.0));
			return;
		}
		spec.inSec = from;
		// An out point within 2 ms of the end is stored as 0, meaning to the end.
		spec.outSec = Math.min(to, durationSeconds) >= durationSeconds - 0.002f ? 0 : to;
		spec.mode = 1;
		wave.setCrop(from / durationSeconds, Math.min(1f, to / durationSeconds));
		wave.zoomToCrop();
		DjSampler.saveCustom(this, pack);
		paintCropInfo();
		playFrom(-1f);
		showEditLoopOn();
	}

	private void showEditLoopOn() { if (loopChipRef != null) { loopChipRef.setText("\u27f3 Loop"); loopChipRef.setTextColor(0xFFFFFFFF); loopChipRef.setBackground(ui.ripple(DjViews.flat(this, true, NEON, 10), true)); } }

	/**
	 * Rounds the tempo, then keeps it between 60 and 200. For example, 198 + 5 becomes 200. A
	 * playing demo restarts at the new tempo.
	 */
	private void setTestBpm(double bpm) { testBpm = Math.max(60, Math.min(200, Math.round(bpm))); if (SamplerSync.demoPlaying()) SamplerSync.startDemo(this, testBpm); paintTestBeat(); }

	/**
	 * The name and author fields are prefilled, the author from the pack or else Prefs.name. An
	 * empty progress message shows as Finishing. The result dialog shows either success or the
	 * error text.
	 */
	private void sharePack(DjSampler.CustomPack packNow) {
		LinearLayout form = ui.col();
		form.setPadding(ui.px(20), ui.px(8), ui.px(20), 0);
		EditText title = ui.input("Pack name", packNow.name);
		EditText author = ui.input("Your name", !packNow.author.isEmpty()
				? packNow.author : Prefs.name(this));
		form.addView(title, Ui.fillW());
		form.addView(author, ui.margins(Ui.fillW(), 0, 8, 0, 0));
		new SwDialog(this).setTitle("Share to the sample library")
				.setMessage("Its " + packNow.samples.size() + " sounds, names, BPMs, crops and "
						+ "loops are uploaded. It appears for everyone once the SyncWave team approves it.")
				.setView(form)
				.setPositiveButton("Share", (d, w) -> confirmSharePack(this, title, packNow, author, d, w))
				.setNegativeButton("Cancel", null).show();
	}

	// - Static relays for the dispatcher classes (click routers, dialog listeners, runnables and
	// callbacks that stand for this screen's lambdas) -

	static void togglePreviewClick(SamplePackActivity a, View v) { a.togglePreview(); }
	static void playFromInCrop(SamplePackActivity a, View v) { a.playFromCropStart(); }
	static void resetHeadToCrop(SamplePackActivity a, View v) { a.resetHeadToCrop(); }
	static void zoomInWave(SamplePackActivity a, View v) { a.wave.zoomBy(1.6f); }
	static void zoomOutWave(SamplePackActivity a, View v) { a.wave.zoomBy(0.6f); }
	static void zoomToFitWave(SamplePackActivity a, View v) { a.wave.zoomFit(); }
	static void zoomToCropWave(SamplePackActivity a, View v) { a.wave.zoomToCrop(); }
	static void toggleDemoBeat(SamplePackActivity a, View v) { a.toggleDemoBeat(); }
	static void alignBeatsToCrop(SamplePackActivity a, View v) { a.alignBeatsToCrop(); }
	static void goBackClick(SamplePackActivity a, View v) { a.onBackPressed(); }
	static void startNewPackClick(SamplePackActivity a, View v) { a.startNewPack(); }
	static void pickBundleFromCreate(SamplePackActivity a, View v) { a.pickBundle.launch(BUNDLE_TYPES); }
	static void fixCurrentSound(SamplePackActivity a, View v) { a.fixCurrent(); }
	static void pickSampleFiles(SamplePackActivity a, View v) { a.pickMany.launch(new String[] { "audio/*" }); }
	static void restoreOriginal(SamplePackActivity a, View v) { a.restoreOriginal(); }
	static void toggleEnabledPad(SamplePackActivity a, View v) { a.toggleEnabledPad(); }
	static void refreshLibrary(SamplePackActivity a, View v) { a.showLibrary(); }
	static void renameSoundClick(SamplePackActivity a, View v) { a.renameSoundClick(); }
	static void previousSoundClick(SamplePackActivity a, View v) { a.previousSoundClick(); }
	static void nextSoundClick(SamplePackActivity a, View v) { a.nextSoundClick(); }

	/** The open pack's actions in a popup: rename, share (own packs only) and delete. */
	static void openPackMenu(SamplePackActivity a, View v) {
		DjSampler.CustomPack packNow = a.pack;
		if (packNow == null) return;
		PopupMenu menu = new PopupMenu(a, v);
		menu.getMenu().add(0, 1, 1, "Rename");
		if (!"server".equals(packNow.origin)) menu.getMenu().add(0, 2, 2, "Share to the library");
		menu.getMenu().add(0, 3, 3, "Delete");
		menu.setOnMenuItemClickListener(item -> {
			new CustomPackClickRouter(a, packNow, item.getItemId()).onClick(v);
			return true;
		});
		menu.show();
	}

	static void copyExamplePreset(SamplePackActivity a, View v) {
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("preset.json", SampleBundle.EXAMPLE));
		App.toast(a, "Example preset copied");
	}

	static void openImportSummary(SamplePackActivity a) { a.showImportSummary(); }
	static void showEditFromTabs(SamplePackActivity a) { a.showEditFromTabs(); }
	static void openTestFromTabs(SamplePackActivity a) { a.openTestFromTabs(); }
	static void openDetails(SamplePackActivity a) { a.showDetails(); }
	static void openLibraryStep(SamplePackActivity a) { a.showLibrary(); }
	static void openListStep(SamplePackActivity a) { a.showList(); }
	static void openCreateStep(SamplePackActivity a) { a.showCreate(); }
	static void refreshTestPads(SamplePackActivity a) { a.paintTestPads(); }
	static void refreshCurrentStep(SamplePackActivity a) { a.refreshCurrentStep(); }

	static void cycleLoopMode(SamplePackActivity a, TextView chip, View v) { a.cycleLoopMode(chip); }
	static void toggleSnapClick(SamplePackActivity a, TextView chip, View v) { a.toggleSnapClick(chip); }
	static void showDemoStyleMenu(SamplePackActivity a, TextView style, View v) { a.pickDemoStyle(style, v); }

	static void selectEditIndex(SamplePackActivity a, int index, View v) { a.editIndex = index; a.showEdit(); }
	static void previewPad(SamplePackActivity a, int index, View v) { a.saveCurrentEdits(); a.editIndex = index; a.showEdit(); }

	/** Takes sound i out of the open pack, saves it and redraws the sounds page. */
	static void clearPad(SamplePackActivity a, int index, View v) {
		if (a.pack == null || index < 0 || index >= a.pack.samples.size()) return;
		a.stopPreview();
		a.pack.samples.remove(index);
		DjSampler.saveCustom(a, a.pack);
		SamplerSync.forgetPack(DjSampler.indexOf(a.pack));
		a.editIndex = Math.max(0, Math.min(a.editIndex, a.pack.samples.size() - 1));
		a.showImportSummary();
	}

	static void loadLibraryIntoSampler(SamplePackActivity a, String id, String name, View v) {
		a.loadIntoSampler(id, name, a.playDeck);
		if (a.fromMixer) a.finish();
	}
	static void onLibraryPathClick(SamplePackActivity a, String id, String name, View v) { a.loadIntoSampler(id, name, 1); }
	static void loadOnDeckA(SamplePackActivity a, String id, String name, View v) { a.loadIntoSampler(id, name, 0); }
	static void loadOnBothDecks(SamplePackActivity a, String id, String name, View v) { a.loadIntoSampler(id, name, -1); }

	static void openPackRow(SamplePackActivity a, DjSampler.CustomPack p, View v) { a.openPack(p); }
	static void renamePackClick(SamplePackActivity a, DjSampler.CustomPack p, View v) { a.renamePackClick(p); }
	static void sharePackClick(SamplePackActivity a, DjSampler.CustomPack p, View v) { a.sharePack(p); }
	static void deletePackClick(SamplePackActivity a, DjSampler.CustomPack p, View v) {
		new SwDialog(a).setTitle("Delete pack?").setMessage(p.name)
				.setPositiveButton("Delete", new PackDialogListener(a, p, 0))
				.setNegativeButton("Cancel", null).show();
	}

	static void confirmDeletePack(SamplePackActivity a, DjSampler.CustomPack p, DialogInterface d, int w) {
		// reloadCustoms runs before showList so the list is drawn from the
		// pack set without the deleted pack.
		DjSampler.deletePack(a, p);
		DjSampler.reloadCustoms(a);
		a.showList();
	}
	static void assignPackToPads(SamplePackActivity a, DjSampler.CustomPack p, DialogInterface d, int w) { a.assignPackToPads(p); }
	static void openPackFromDialog(SamplePackActivity a, DjSampler.CustomPack p, DialogInterface d, int w) { a.openPack(p); }

	@SuppressWarnings("unchecked")
	static void importSounds(SamplePackActivity a, List uris) { a.onImported(uris); }
	@SuppressWarnings("unchecked")
	static void importBundle(SamplePackActivity a, List uris) { a.onBundle(uris); }
	static void populateLibrary(SamplePackActivity a, JSONArray packs, String error) { a.populateLibrary(packs, error); }

	static void toggleBundleHelp(LinearLayout info, TextView head, View v) {
		// The new state comes from the current visibility, so each tap flips it.
		boolean show = info.getVisibility() != View.VISIBLE;
		info.setVisibility(show ? View.VISIBLE : View.GONE);
		head.setText(show ? "What goes in a bundle?  \u25b4" : "What goes in a bundle?  \u25be");
	}
	static void showLibraryTest(SamplePackActivity a, String id, View v) { a.showLibraryTest(id); }
	static void buyLibraryPack(SamplePackActivity a, JSONObject pack, View v) { buyPack(a, pack); }
	static void triggerTestPad(SamplePackActivity a, int packIndex, int pad, View v) { a.hitTestPad(packIndex, pad); }
	static void showShareProgress(TextView banner, int percent, String message) { banner.setText(message.isEmpty() ? "Finishing\u2026" : message); }
	static void finishBpmDetection(SamplePackActivity a, DjSampler.PadSpec spec, int bpm) { a.applyDetectedBpm(spec, bpm); }
	static void updateDownloadProgress(ProgressBar progress, TextView status, int percent, String message) {
		progress.setProgress(percent);
		status.setText(message);
	}
	static void applyDetectedAnalysis(SamplePackActivity a, DjSampler.PadSpec spec, String src, TrackAnalysis.Result result) { a.applyAnalysis(spec, result); }

	/** The cached analysis of path arrived: it is applied only if that sound is still being edited. */
	static void applyAnalysisIfCurrent(SamplePackActivity a, String path, String loadedPath, TrackAnalysis.Result analysis) {
		if (a.pack != null && a.editIndex < a.pack.samples.size()
				&& path.equals(new File(a.pack.samples.get(a.editIndex).path).getAbsolutePath()))
			a.applyAnalysis(a.pack.samples.get(a.editIndex), analysis);
	}

	/** fixCurrent's report needs no follow-up: the sound was rewritten in place. */
	static void addPicked(List pads) {
	}

	/** Worker body of detectBpm: estimates on its own decode, then posts the result. */
	static void estimateBpmInBackground(SamplePackActivity a, File file, DjSampler.PadSpec spec) {
		int bpm = estimateBpm(DjSampler.decodeFile(file));
		a.handler.post(new DeckCueClick(a, spec, bpm, 6));
	}

	static boolean changeDemoStyle(SamplePackActivity a, TextView style, android.view.MenuItem item) {
		// The menu item id is the style index. A running demo is restarted so the new style
		// plays straight away.
		SamplerSync.demoStyle = item.getItemId();
		style.setText(SamplerSync.DEMO_STYLES[SamplerSync.demoStyle][0] + "  \u25be");
		if (SamplerSync.demoPlaying()) SamplerSync.startDemo(a, a.testBpm);
		a.paintTestBeat();
		return true;
	}

	static void toggleDescriptionLines(TextView text, View v) {
		text.setMaxLines(text.getMaxLines() == Integer.MAX_VALUE ? 2 : Integer.MAX_VALUE);
	}
	static void setViewText(TextView view, String text) { view.setText(text); }
	static void runUnlessSelected(boolean on, Runnable open, View v) { if (!on) open.run(); }

	static void renamePack(SamplePackActivity a, EditText name, DjSampler.CustomPack packNow, DialogInterface d, int w) {
		// The name is trimmed. An empty result just returns, and the dialog closes
		// with the name unchanged.
		String next = name.getText().toString().trim();
		if (next.isEmpty()) return;
		packNow.name = next;
		DjSampler.saveCustom(a, packNow);
		a.showDetails();
	}

	static void saveSoundLabel(SamplePackActivity a, DjSampler.PadSpec active, EditText nameInput, DialogInterface d, int w) {
		// A blank label falls back to the file name, so the sound never ends up
		// unnamed.
		active.label = nameInput.getText().toString().trim();
		if (active.label.isEmpty()) active.label = active.file;
		DjSampler.saveCustom(a, a.pack);
		a.showEdit();
	}

	static void openBuyPage(Activity activity, String buyUrl, DialogInterface d, int w) {
		try {
			// CATEGORY_BROWSABLE asks for a browser-capable handler. Any failure to start
			// one shows a toast.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl))
					.addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (Exception e) {
			App.toast(activity, "Couldn't open the browser");
		}
	}

	static void openAccountForBuy(Activity activity, DialogInterface d, int w) {
		activity.startActivity(new Intent(activity, AccountActivity.class));
	}

	static void createPackFromName(SamplePackActivity a, EditText name, DialogInterface d, int w) {
		// pack is set before the picker opens because onImported ignores results while
		// pack is null. The sounds page is shown first so it sits behind the picker.
		a.pack = DjSampler.createPack(a, name.getText().toString());
		a.showImportSummary();
		a.pickMany.launch(new String[] { "audio/*" });
	}

	static void chooseBundleFile(SamplePackActivity a, DialogInterface d, int w) { a.pickBundle.launch(BUNDLE_TYPES); }

	static void confirmSharePack(SamplePackActivity a, EditText title, DjSampler.CustomPack packNow, EditText author, DialogInterface d, int w) {
		TextView banner = a.ui.text("Starting\u2026", 14, TEXT, false);
		banner.setPadding(a.ui.px(24), a.ui.px(16), a.ui.px(24), a.ui.px(8));
		AlertDialog dialog = new SwDialog(a)
				.setTitle("Sharing " + title.getText().toString().trim())
				.setView(banner).setCancelable(false).show();
		SampleLibrary.share(a, packNow, title.getText().toString().trim(),
				author.getText().toString().trim(),
				new CallbackRouter(banner, 0), new DispatchCallback(a, dialog, 0));
	}

	/** The share finished: the waiting dialog closes and the result is shown. */
	static void onPackDone(SamplePackActivity a, AlertDialog dialog, String result, String error) {
		dialog.dismiss();
		new SwDialog(a)
				.setTitle(error == null ? "Shared" : "Couldn't share")
				.setMessage(error == null
						? "Thanks! It shows in the library for everyone "
						+ "after review (you see it there already)."
						: error)
				.setPositiveButton("OK", null).show();
	}

	/** importDone's report: the kept pads join the pack, and the editor opens at the first new one. */
	@SuppressWarnings("unchecked")
	static void applyImportedPack(SamplePackActivity a, DjSampler.CustomPack target, int before, List pads) {
		target.samples.addAll(pads);
		DjSampler.saveCustom(a, target);
		SamplerSync.forgetPack(DjSampler.indexOf(target));
		// When the user has opened another pack, the sounds are still saved but the screen
		// does not change.
		if (a.pack != target) return;
		if (target.samples.size() > before) { a.editIndex = before; a.showEdit(); }
		else a.showImportSummary();
	}

	static void loadPackOnDeck(SamplePackActivity a, int deck, int packIndex, DjSampler.CustomPack packNow, View v) { a.loadPackOnDeck(deck, packIndex, packNow); }

	static void importBundleInBackground(SamplePackActivity a, List uris, AlertDialog dialog) { a.importBundleInBackground(uris, dialog); }
	static void finishBundleImport(SamplePackActivity a, AlertDialog dialog, String failure, SampleBundle.Result made) { a.finishBundleImport(dialog, failure, made); }

	/** Worker body of onImported: checks and fixes each picked file, then hands the outcomes back. */
	@SuppressWarnings("unchecked")
	static void showPackSounds(SamplePackActivity a, List uris, TextView status, DjSampler.CustomPack target, AlertDialog dialog) {
		ArrayList<SampleComposer.Outcome> outcomes = new ArrayList<>();
		for (int i = 0; i < uris.size(); i++) {
			Uri uri = (Uri) uris.get(i);
			String name = SampleBundle.displayName(a, uri);
			int n = i + 1;
			String msg = n + " of " + uris.size() + ": " + name;
			// A fresh msg string is built on each pass and posted, so the dialog shows which
			// file is being checked while the worker moves on.
			a.handler.post(new TextViewTask(status, 1, msg));
			// Each URI adds exactly one outcome, in pick order, and importDone reads them all.
			outcomes.add(SampleComposer.addFile(a, target, uri, name));
		}
		a.handler.post(new GenericDispatchRunnable(a, dialog, target, outcomes, 17));
	}

	static void finishImport(SamplePackActivity a, AlertDialog dialog, DjSampler.CustomPack target, ArrayList outcomes) {
		// The activity may have closed while the worker ran. In that case the result is
		// dropped and no views are touched.
		if (a.isFinishing() || a.isDestroyed()) return;
		dialog.dismiss();
		a.importDone(target, outcomes);
	}

	/** Worker body of fixCurrent: composes the sound again with its own settings. */
	static void checkPadSample(SamplePackActivity a, DjSampler.PadSpec spec, SampleCheck.Options options, AlertDialog dialog, DjSampler.CustomPack target) {
		SampleComposer.Outcome result = new SampleComposer.Outcome();
		result.name = spec.label == null || spec.label.isEmpty()
				? spec.file : spec.label;
		try { result.result = SampleComposer.compose(a, spec, options); }
		catch (SampleCheck.Failure f) { result.failure = f; }
		a.handler.post(new GenericDispatchRunnable(a, dialog, result, target, 15));
	}

	static void finishFix(SamplePackActivity a, AlertDialog dialog, SampleComposer.Outcome result, DjSampler.CustomPack target) {
		if (a.isFinishing() || a.isDestroyed()) return;
		dialog.dismiss();
		if (result.failure != null) {
			new SwDialog(a).setTitle("Couldn't fix this sound")
					.setMessage(result.failure.describe()
							+ "\n\nThe sound wasn't changed.")
					.setPositiveButton("OK", null).show();
			return;
		}
		a.soundChanged(target);
		SampleComposer.report(a, Collections.singletonList(result), new ModeCallbacks(0));
	}
}
