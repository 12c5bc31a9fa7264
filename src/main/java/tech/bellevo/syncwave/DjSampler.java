/*
 * Keeps two decks of eight sample pads each, where every deck points at one pack: indices 0 to 2
 * are three kits synthesised in code, and higher indices are custom packs read from JSON manifests
 * and audio files on storage. All state is static: each deck's pack choice, the shared settings of
 * the built-in kits, the list of custom packs, the cache of synthesised sounds and the tracks of
 * running loops. ensure() loads the custom packs once, after moving packs out of an older folder,
 * and must run before custom packs are looked up; play(), pcmFor() and createPack() call it
 * themselves. A pad press goes through trigger() to the sync engine when it is ready, or else to
 * play(), which builds a static AudioTrack from the pad's PCM and either loops it or releases it
 * once it has played out. Custom sounds are decoded with MediaExtractor and MediaCodec, or a small
 * WAV reader, into 44.1 kHz mono 16-bit samples, and the import, edit and delete methods rewrite
 * the pack's manifest after each change.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sample pads for the two decks: three built-in synth kits plus custom packs
 * of audio files, all decoded to 44.1 kHz mono 16-bit PCM.
 */
final class DjSampler {

	/**
	 * These two counts size every per-deck and per-pad array below; valid pad indices are 0 to 7,
	 * and deck indices outside 0..1 are folded to deck 0 by deck().
	 */
	static final int DECKS = 2;
	static final int PADS = 8;


	// Each deck has its own pack.
	public static int pack(int deck) { return deckPack[deck(deck)]; }

	/** Out-of-range decks fall back to deck 0. */
	private static int deck(int deck) { return deck >= 0 && deck < DECKS ? deck : 0; }

	/**
	 * Same value as SR, visible to the rest of the package; the synth voices, the decoders and the
	 * WAV writers all produce audio at this rate.
	 */
	static final int SAMPLE_RATE = 44100;

	// Every sound is resampled to this rate.
	private static final int SR = 44100;
	/**
	 * Deck 0 stores its pack index under this key and deck 1 under this key plus ".1"; each also
	 * stores the pack id under its key plus ".id".
	 */
	private static final String PREF_PACK = "dj.samplePack";
	/**
	 * Cap on the raw bytes a decoder may produce: 268,435,456 bytes, which for 16-bit stereo at
	 * 44.1 kHz (176,400 bytes a second) is roughly 25 minutes of audio.
	 */
	private static final long MAX_DECODED_BYTES = 256L * 1024L * 1024L;

	/**
	 * Pack indices 0 to 2 are these kits; custom pack i in customs sits at index 3 + i, so every
	 * index test compares against BUILTIN_IDS.length.
	 */
	static final String[] BUILTIN_IDS = { "drum", "perc", "synth" };
	static final String[] BUILTIN_NAMES = { "Drum kit", "Percussion", "Synth hits" };

	/**
	 * Loop pads repeat until pressed again or stopped; one-shot pads play once and free their
	 * track.
	 */
	static final int MODE_ONESHOT = 0;
	static final int MODE_LOOP = 1;

	/**
	 * One row of default names per built-in kit; the static block copies them into labels so
	 * setLabel() edits never touch these defaults.
	 */
	private static final String[][] DEFAULT_LABELS = {
		{ "Kick", "Snare", "Hi-Hat", "Clap", "Tom", "Rim", "Crash", "Ride" },
		{ "Conga", "Bongo", "Shaker", "Tamb", "Clave", "Cowbell", "Agogo", "Block" },
		{ "Bass", "Lead", "Pad", "Stab", "Pluck", "Bell", "Chord", "Sweep" }
	};

	// Each deck keeps its own pack; the built-in kits' pad settings are shared.
	private static final int[] deckPack = new int[DECKS];
	/**
	 * Per-kit pad settings for the built-in kits, indexed [kit][pad]; both decks read the same
	 * arrays, and nothing in this class writes them to preferences.
	 */
	private static final String[][] labels = new String[BUILTIN_IDS.length][PADS];
	private static final int[][] modes = new int[BUILTIN_IDS.length][PADS];
	private static final int[][] bpms = new int[BUILTIN_IDS.length][PADS];
	private static final boolean[][] enabledBuiltin = new boolean[BUILTIN_IDS.length][PADS];
	/**
	 * Synthesised PCM per built-in pad, filled on first use by sound() under the class lock and
	 * reused by every later play.
	 */
	private static final short[][][] cache = new short[BUILTIN_IDS.length][PADS][];
	/**
	 * The AudioTrack of each loop started here by play(), or null; stopLoop() releases it and
	 * clears the slot.
	 */
	private static final AudioTrack[][] looping = new AudioTrack[DECKS][PADS];
	/**
	 * Replaced as a whole by ensure(); its order fixes the custom pack indices, so removing an
	 * entry shifts every later pack down by one.
	 */
	private static List<CustomPack> customs = new ArrayList<>();
	/**
	 * Set once custom packs have been scanned; reloadCustoms() clears it to force a rescan.
	 */
	private static boolean customsLoaded;

	/**
	 * Runs delayed pad presses and the release of finished one-shot tracks on the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	static {
		// Fills labels from the defaults and enables every built-in pad before any method runs.
		for (int i = 0; i < BUILTIN_IDS.length; i++) {
			System.arraycopy(DEFAULT_LABELS[i], 0, labels[i], 0, PADS);
			for (int p = 0; p < PADS; p++) {
				enabledBuiltin[i][p] = true;
			}
		}
	}

	/**
	 * Only static members; no instance is ever made.
	 */
	private DjSampler() {
	}

	// === Pack collection ===

	/** Make sure custom packs have been found. */
	public static void ensure(Context ctx) {
		// The flag is set before scanning, so later calls return at once even when no custom pack
		// is found.
		if (customsLoaded) return;
		customsLoaded = true;

		// Moving old packs first lets the scan below find them in their new folders.
		moveOldPacks(ctx);

		customs = loadCustoms(ctx);

		// Each deck remembers its own kit: the per-deck preference, else the
		// old shared one; a saved pack id wins when that pack still exists.
		String[] ids = packIds();
		for (int d = 0; d < DECKS; d++) {
			// An index from the per-deck key, else the shared key, else 0, is clamped to the packs
			// that exist: a saved 5 with four packs becomes 3.
			deckPack[d] = clampPack(Prefs.getInt(ctx, prefKey(d), Prefs.getInt(ctx, PREF_PACK, 0)));
			// A saved id wins over the index, so a deck keeps its pack even when packs before it
			// were added or removed and the indices moved.
			String savedId = Prefs.get(ctx, prefKey(d) + ".id", "");
			for (int p = 0; !savedId.isEmpty() && p < ids.length; p++) {
				if (savedId.equals(ids[p])) deckPack[d] = p;
			}
		}
	}


	/**
	 * Deck 0 uses the shared key itself, so for deck 0 the fallback read in ensure() reads the
	 * same key twice.
	 */
	private static String prefKey(int deck) {
		return deck == 0 ? PREF_PACK : PREF_PACK + "." + deck;
	}

	/**
	 * Reads a whole file.
	 */
	private static byte[] readAll(File f) throws IOException {
		// The buffer is sized from the file length when the stream opens; read() may return fewer
		// bytes than asked, so it loops until the buffer is full or the stream ends.
		try (FileInputStream in = new FileInputStream(f)) {
			int size = (int) f.length();
			byte[] buf = new byte[size];
			int off = 0;
			while (off < size) {
				int n = in.read(buf, off, size - off);
				if (n < 0) break;
				off += n;
			}
			return buf;
		}
	}

	/**
	 * Children are deleted before their folder, because a folder can only be deleted once empty;
	 * null or missing files return at once.
	 */
	private static void deleteTree(File f) {
		if (f == null || !f.exists()) return;
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) deleteTree(k);
		}
		f.delete();
	}

	/**
	 * User packs keep pack.json inside their folder; packs without a folder keep <id>.json in
	 * packsDir.
	 */
	private static File packJson(Context ctx, CustomPack pack) {
		return pack.folder != null ? new File(pack.folder, "pack.json")
			: new File(packsDir(ctx), pack.id + ".json");
	}

	/**
	 * Builds the custom pack list from every manifest found, in a fixed order: packsDir manifests
	 * first, then user folders; that order becomes the pack indices.
	 */
	private static List<CustomPack> loadCustoms(Context ctx) {
		List<CustomPack> out = new ArrayList<>();
		// Server packs keep their manifest beside their folder; user packs
		// keep pack.json inside their own folder.
		List<File> sources = new ArrayList<>();
		// Only .json files directly in packsDir count here.
		File[] oldManifests = packsDir(ctx).listFiles((dir, name) -> name.endsWith(".json"));
		if (oldManifests != null) {
			Collections.addAll(sources, oldManifests);
		}
		// Only subfolders with a pack.json file count as user packs; other folders are skipped.
		File[] kits = userPacksDir(ctx).listFiles(dir -> dir.isDirectory());
		if (kits != null) {
			for (File kit : kits) {
				File manifest = new File(kit, "pack.json");
				if (manifest.isFile()) sources.add(manifest);
			}
		}
		for (File f : sources) {
			try {
				// A manifest named pack.json marks a user pack, whose folder then gives the
				// default id and name.
				boolean inKit = f.getName().equals("pack.json");
				JSONObject o = new JSONObject(new String(readAll(f), StandardCharsets.UTF_8));
				CustomPack pack = new CustomPack();
				// Default id is the folder name for a user pack, or the file name without .json,
				// e.g. "beats.json" gives "beats".
				pack.id = o.optString("id", inKit ? f.getParentFile().getName() : f.getName().replace(".json", ""));
				pack.name = o.optString("name", inKit ? f.getParentFile().getName() : "Pack");
				if (inKit) pack.folder = f.getParentFile();
				pack.bankType = o.optInt("bankType", 0);
				pack.origin = o.optString("origin", "");
				pack.author = o.optString("author", "");
				pack.version = o.optInt("version", 0);
				JSONArray cols = o.optJSONArray("colors");
				if (cols != null) {
					for (int i = 0; i < cols.length(); i++) pack.colors.add(cols.optInt(i));
				}
				JSONArray pads = o.optJSONArray("samples");
				JSONArray edits = o.optJSONArray("edits");
				// With no "samples" array the manifest is read in the older layout, where pads map
				// straight to pad slots.
				if (pads == null) {
					// Fall back to the old {label,path,in,out,mode} pads.
					JSONArray oldPads = o.optJSONArray("pads");
					if (oldPads != null) {
						// At most PADS entries are read; an entry fills pads[i] directly and joins
						// samples only when it has a path.
						for (int i = 0; i < Math.min(PADS, oldPads.length()); i++) {
							JSONObject old = oldPads.optJSONObject(i);
							if (old == null) continue;
							PadSpec s = pack.pads[i];
							s.label = old.optString("label", s.label);
							String legacyPath = old.optString("path", "");
							s.path = legacyPath;
							// Only the base name of the old absolute path is kept as the file; the
							// path itself is kept as written.
							s.file = legacyPath.isEmpty() ? "" : new File(legacyPath).getName();
							s.inSec = (float) old.optDouble("in", 0);
							s.outSec = (float) old.optDouble("out", 0);
							s.mode = old.optInt("mode", MODE_ONESHOT);
							if (!s.path.isEmpty()) pack.samples.add(s);
						}
					}
				} else {
					// In this layout the path is rebuilt from the pack folder and each entry's
					// file name.
					File dir = packFolder(ctx, pack);
					for (int i = 0; i < pads.length(); i++) {
						JSONArray p = pads.optJSONArray(i);
						// Entries that aren't arrays or are empty are skipped, while edits are
						// matched by the raw array position i.
						if (p == null || p.length() < 1) continue;
						PadSpec s = new PadSpec();
						// Each entry is [file, enabled, bpm]; the file lives in the pack folder.
						s.file = p.optString(0, "");
						// A missing enabled flag means enabled and a missing tempo means 0:
						// ["kick.wav"] gives an enabled pad with bpm 0.
						s.enabled = p.length() < 2 || p.optBoolean(1, true);
						s.bpm = p.length() >= 3 ? p.optInt(2, 0) : 0;
						s.label = s.file;
						// The label is the name up to the dot, cut to 12 characters:
						// "bassline_loop.wav" has its dot at 13, so the label is "bassline_loo"; a
						// name with no dot, or a dot at 0, stays whole.
						int dot = s.label.lastIndexOf('.');
						if (dot > 0) s.label = s.label.substring(0, Math.min(12, dot));
						File wav = new File(dir, s.file);
						// A missing file leaves path empty, so the pad counts as not enabled in
						// enabledIn() and sound() plays a synth voice instead.
						if (wav.isFile()) s.path = wav.getAbsolutePath();
						if (edits != null && i < edits.length()) {
							JSONObject ed = edits.optJSONObject(i);
							if (ed != null) {
								s.label = ed.optString("label", s.label);
								s.inSec = (float) ed.optDouble("in", 0);
								s.outSec = (float) ed.optDouble("out", 0);
								s.mode = ed.optInt("mode", MODE_ONESHOT);
								s.source = ed.optString("src", "");
							}
						}
						pack.samples.add(s);
					}
					// Copies the first PADS samples onto the pad slots.
					pack.syncPadsFromSamples();
				}
				// Any error in one manifest skips only that pack; the rest still load.
				out.add(pack);
			} catch (Exception ignore) {
			}
		}
		return out;
	}

	/**
	 * Persist a custom pack after you edit its pads or bank type.
	 */
	public static void saveCustom(Context ctx, CustomPack pack) {
		// Writes the pack's manifest in the newer layout, overwriting the file at packJson().
		if (pack == null) return;
		try {
			// With no samples list yet, take the pads that have a file.
			if (pack.samples.isEmpty()) {
				for (PadSpec s : pack.pads) {
					if (s != null && s.path != null && !s.path.isEmpty()) pack.samples.add(s);
				}
			}
			JSONObject o = new JSONObject();
			o.put("id", pack.id);
			o.put("name", pack.name);
			o.put("bankType", pack.bankType);
			// Origin, author and version are written only when set, so a reload falls back to the
			// same defaults.
			if (!pack.origin.isEmpty()) o.put("origin", pack.origin);
			if (!pack.author.isEmpty()) o.put("author", pack.author);
			if (pack.version > 0) o.put("version", pack.version);
			JSONArray cols = new JSONArray();
			for (int c : pack.colors) cols.put(c);
			o.put("colors", cols);
			JSONArray samples = new JSONArray();
			JSONArray edits = new JSONArray();
			for (PadSpec s : pack.samples) {
				// The file name is enough, the folder is the pack.
				// The path isn't written; it is rebuilt from the folder on load.
				String file = s.file == null || s.file.isEmpty()
					? (s.path == null ? "" : new File(s.path).getName())
					: s.file;
				// The derived name is stored back on the pad, so the pad and the manifest agree.
				s.file = file;
				JSONArray p = new JSONArray();
				p.put(file);
				p.put(s.enabled);
				// Negative tempos are saved as 0, the unset value.
				p.put(s.bpm > 0 ? s.bpm : 0);
				samples.put(p);
				JSONObject ed = new JSONObject();
				ed.put("label", s.label);
				ed.put("in", s.inSec);
				ed.put("out", s.outSec);
				ed.put("mode", s.mode);
				if (s.source != null && !s.source.isEmpty()) ed.put("src", s.source);
				edits.put(ed);
			}
			o.put("samples", samples);
			o.put("edits", edits);
			try (FileOutputStream out = new FileOutputStream(packJson(ctx, pack))) {
				out.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
			}
			// Re-links the pad slots to samples, which the empty-samples branch above may just
			// have filled.
			pack.syncPadsFromSamples();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Null when the deck shows a built-in kit; otherwise the folder holding that pack's audio.
	 */
	public static File packDirOf(Context ctx, int deck) {
		CustomPack p = customAt(pack(deck));
		return p == null ? null : packFolder(ctx, p);
	}

	public static CustomPack customAt(int packIndex) {
		// Maps a pack index to customs: index 3 is customs[0], while 2 (built-in) or an index past
		// the list gives null.
		int ci = packIndex - BUILTIN_IDS.length;
		return ci >= 0 && ci < customs.size() ? customs.get(ci) : null;
	}

	/**
	 * The pad number isn't checked here; every caller range-checks it first.
	 */
	private static PadSpec custom(int packIndex, int pad) {
		CustomPack p = customAt(packIndex);
		return p == null ? null : p.pads[pad];
	}

	/**
	 * Reverse of customAt(): customs[0] gives 3, and a pack not in the list gives -1.
	 */
	public static int indexOf(CustomPack pack) {
		int ci = customs.indexOf(pack);
		return ci < 0 ? -1 : BUILTIN_IDS.length + ci;
	}

	/**
	 * packCount() is at least 3, so the result is always a valid index: -1 becomes 0 and 9 with
	 * five packs becomes 4.
	 */
	private static int clampPack(int p) {
		return Math.max(0, Math.min(packCount() - 1, p));
	}

	public static int packCount() {
		return BUILTIN_IDS.length + customs.size();
	}

	/**
	 * Deck 0's pack, for callers that don't name a deck.
	 */
	public static int pack() {
		return deckPack[0];
	}

	public static String packName() {
		return packName(0);
	}

	/**
	 * True for a loop started here or one the sync engine reports for that deck and pad.
	 */
	public static boolean isLooping(int deck, int pad) {
		return pad >= 0 && pad < PADS
			&& (looping[deck(deck)][pad] != null || SamplerSync.looping(deck(deck), pad));
	}

	/**
	 * Per-pad tempo in the deck's pack, 0 when unset.
	 */
	public static int bpm(int deck, int pad) {
		// Built-in kits read the shared bpms table; a custom pad with no spec gives 0.
		if (pad < 0 || pad >= PADS) return 0;
		int p = pack(deck);
		return p < BUILTIN_IDS.length ? bpms[p][pad] : custom(p, pad) != null ? custom(p, pad).bpm : 0;
	}

	public static int bpm(int pad) {
		return bpm(0, pad);
	}

	/**
	 * Unlike bpm(), takes a raw pack index rather than a deck, so it can describe packs no deck
	 * shows.
	 */
	public static int bpmIn(int packIndex, int pad) {
		if (pad < 0 || pad >= PADS) return 0;
		if (packIndex < BUILTIN_IDS.length) return packIndex >= 0 ? bpms[packIndex][pad] : 0;
		PadSpec custom = custom(packIndex, pad);
		return custom != null ? custom.bpm : 0;
	}

	public static void setBpm(Context ctx, int deck, int pad, int bpm) {
		if (pad < 0 || pad >= PADS) return;
		// Tempo is held within 0 to 300: 350 becomes 300 and -5 becomes 0.
		bpm = Math.max(0, Math.min(300, bpm));
		int p = pack(deck);
		// Built-in tempos only live in memory.
		if (p < BUILTIN_IDS.length) { bpms[p][pad] = bpm; return; }
		PadSpec custom = custom(p, pad);
		if (custom == null) return;
		custom.bpm = bpm;
		// A null context changes the pad in memory without writing the manifest.
		if (ctx != null) saveCustom(ctx, customAt(p));
	}

	public static boolean enabled(int deck, int pad) {
		if (pad < 0 || pad >= PADS) return false;
		int p = pack(deck);
		if (p < BUILTIN_IDS.length) return enabledBuiltin[p][pad];
		PadSpec custom = custom(p, pad);
		// A custom pad with no spec counts as enabled here, unlike enabledIn(), which also wants a
		// file.
		return custom == null || custom.enabled;
	}

	public static boolean enabled(int pad) {
		return enabled(0, pad);
	}

	/** Enabled in the given pack; a custom pad also needs a file. */
	public static boolean enabledIn(int packIndex, int pad) {
		if (pad < 0 || pad >= PADS) return false;
		// Negative pack indices are treated as disabled instead of indexing the array.
		if (packIndex < BUILTIN_IDS.length) return packIndex >= 0 && enabledBuiltin[packIndex][pad];
		PadSpec custom = custom(packIndex, pad);
		return custom != null && custom.enabled && custom.path != null && !custom.path.isEmpty();
	}

	// === The active bank ===

	public static String label(int deck, int pad) {
		if (pad < 0 || pad >= PADS) return "";
		int p = pack(deck);
		// Same lookup order as bpm(): built-in table, else the custom pad, else "".
		return p < BUILTIN_IDS.length ? labels[p][pad] : custom(p, pad) != null ? custom(p, pad).label : "";
	}

	public static String label(int pad) {
		return label(0, pad);
	}

	public static String labelIn(int packIndex, int pad) {
		if (pad < 0 || pad >= PADS) return "";
		// Raw pack index, as in bpmIn().
		if (packIndex < BUILTIN_IDS.length) return packIndex >= 0 ? labels[packIndex][pad] : "";
		PadSpec custom = custom(packIndex, pad);
		return custom != null ? custom.label : "";
	}

	public static int mode(int deck, int pad) {
		if (pad < 0 || pad >= PADS) return MODE_ONESHOT;
		int p = pack(deck);
		// A missing custom pad plays as a one-shot.
		return p < BUILTIN_IDS.length ? modes[p][pad] : custom(p, pad) != null ? custom(p, pad).mode : MODE_ONESHOT;
	}

	public static int mode(int pad) {
		return mode(0, pad);
	}

	public static int modeIn(int packIndex, int pad) {
		if (pad < 0 || pad >= PADS) return MODE_ONESHOT;
		if (packIndex < BUILTIN_IDS.length) return packIndex >= 0 ? modes[packIndex][pad] : MODE_ONESHOT;
		PadSpec custom = custom(packIndex, pad);
		return custom != null ? custom.mode : MODE_ONESHOT;
	}

	public static void setLabel(Context ctx, int deck, int pad, String label) {
		if (pad < 0 || pad >= PADS || label == null) return;
		// Labels are trimmed, blanks are ignored and the rest cut to 12 characters: "  Big Snare
		// Roll " becomes "Big Snare Ro".
		label = label.trim();
		if (label.isEmpty()) return;
		if (label.length() > 12) label = label.substring(0, 12);
		int p = pack(deck);
		if (p < BUILTIN_IDS.length) {
			labels[p][pad] = label;
			return;
		}
		PadSpec custom = custom(p, pad);
		if (custom != null) {
			custom.label = label;
			if (ctx != null) saveCustom(ctx, customAt(p));
		}
	}

	public static void setMode(Context ctx, int deck, int pad, int mode) {
		if (pad < 0 || pad >= PADS) return;
		// Any value other than MODE_LOOP is stored as a one-shot.
		mode = mode == MODE_LOOP ? MODE_LOOP : MODE_ONESHOT;
		int p = pack(deck);
		if (p < BUILTIN_IDS.length) modes[p][pad] = mode;
		else {
			PadSpec custom = custom(p, pad);
			if (custom != null) {
				custom.mode = mode;
				saveCustom(ctx, customAt(p));
			}
		}
		// Switching to one shot stops the loop for that deck
		if (mode != MODE_LOOP) stopLoop(deck, pad);
	}

	public static void setEnabled(Context ctx, int deck, int pad, boolean on) {
		if (pad < 0 || pad >= PADS) return;
		int p = pack(deck);
		if (p < BUILTIN_IDS.length) enabledBuiltin[p][pad] = on;
		else {
			PadSpec custom = custom(p, pad);
			if (custom == null) return;
			custom.enabled = on;
			if (ctx != null) saveCustom(ctx, customAt(p));
		}
		// Disabling a pad also stops its loop on this deck.
		if (!on) stopLoop(deck, pad);
	}

	/**
	 * Puts every deck on the same pack.
	 */
	public static void setPack(Context ctx, int packIndex) {
		// Each deck goes through the per-deck setter, so both save their own preference and stop
		// their own loops.
		for (int deck = 0; deck < DECKS; deck++) {
			setPack(ctx, deck, packIndex);
		}
	}

	public static void setPack(Context ctx, int deck, int packIndex) {
		// Out-of-range indices are ignored and change nothing.
		if (packIndex < 0 || packIndex >= packCount()) return; // builtin 0..n-1, custom after
		final int d = deck(deck);
		deckPack[d] = packIndex;
		// Index and id are both saved so ensure() can find the pack by id after indices move.
		Prefs.putInt(ctx, prefKey(d), packIndex);
		Prefs.put(ctx, prefKey(d) + ".id", packIds()[packIndex]);
		// Pad numbers now mean pads of a different pack, so loops from the old pack are stopped.
		stopAllLoops(d);
	}

	public static void stopAllLoops() {
		for (int deck = 0; deck < DECKS; deck++) stopAllLoops(deck);
	}

	/**
	 * Play one pad on deck 0.
	 */
	public static void play(Context ctx, int pad) {
		// Deck 0, no delay.
		play(ctx, 0, pad, 0L);
	}

	/**
	 * Play one pad through a deck's pack, honoring that deck's {@link #mode}
	 * and {@link #enabled}. A loop pad that is already looping stops instead.
	 */
	public static void play(Context ctx, int deck, int pad, long delayMs) {
		// Loads custom packs if needed before any pad lookup.
		ensure(ctx);
		deck = deck(deck);
		if (pad < 0 || pad >= PADS || !enabled(deck, pad)) return;
		// A delay over 12 ms is posted to the main thread and replayed with no delay, so enabled
		// and mode are checked again when it fires; 12 ms or less plays at once.
		if (delayMs > 12) {
			final int d = deck;
			handler.postDelayed(() -> play(ctx, d, pad, 0L), delayMs);
			return;
		}
		final int pk = pack(deck);// The deck's own kit

		// A loop pad toggles: a second press on a running loop stops it instead of starting
		// another.
		if (mode(deck, pad) == MODE_LOOP) {
			if (looping[deck][pad] != null) {
				stopLoop(deck, pad);
				return;
			}
			// The pack index read above is passed here, so the sound comes from the deck's current
			// pack.
			short[] s = sound(ctx, pk, pad);
			if (s == null || s.length == 0) return;
			try {
				// fold() works on a copy and returns where the loop ends.
				short[] buf = s.clone();
				int loopEnd = PadAudio.fold(buf, SR);
				// A static track needs all its data written before play().
				AudioTrack t = buildTrack(buf, true);
				t.write(buf, 0, buf.length);
				t.setVolume(Math.min(1f, SamplerSync.volume(ctx, deck)));
				// Loops frames 0 to loopEnd forever (count -1) until stopLoop() stops the track.
				t.setLoopPoints(0, loopEnd, -1);
				t.play();
				// Kept so the next press, or stopLoop(), can find and release it.
				looping[deck][pad] = t;
			} catch (Throwable ignore) {
			}
			return;
		}

		// A one-shot press first stops any loop still running on that pad.
		stopLoop(deck, pad);
		short[] s = sound(ctx, pk, pad);
		if (s == null || s.length == 0) return;
		try {
			AudioTrack t = buildTrack(s, false);
			t.write(s, 0, s.length);
			t.setVolume(Math.min(1f, SamplerSync.volume(ctx, deck)));
			t.play();
			// Free the track once the sound has played out.
			handler.postDelayed(() -> {
				try {
					t.stop();
					t.release();
				} catch (Throwable ignore) {
				}
			}, s.length * 1000L / SR + 200L);
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Builds a 44.1 kHz mono 16-bit static track whose buffer holds the whole sound, two bytes a
	 * sample: 19,845 samples need 39,690 bytes, or the platform minimum if that is larger.
	 */
	private static AudioTrack buildTrack(short[] pcm, boolean loop) {
		return new AudioTrack.Builder()
			.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build())
			.setAudioFormat(new AudioFormat.Builder()
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(SR)
				.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
				.build())
			.setTransferMode(AudioTrack.MODE_STATIC)
			.setBufferSizeInBytes(Math.max(pcm.length * 2,
				AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
			.build();
	}

	/**
	 * For one-shot pads it first records when the sound will end, so sounding() can light the pad;
	 * loop pads are covered by isLooping() instead.
	 */
	public static void trigger(Context ctx, int deck, int pad, boolean loop, long delay) {
		if (pad >= 0 && pad < PADS) {
			if (mode(deck, pad) != MODE_LOOP) {
				short[] s = pcmFor(ctx, pack(deck), pad);
				if (s != null) {
					// End time is now, plus the delay when one applies, plus the length: 11,025
					// samples with a 100 ms delay end 350 ms from now.
					soundingUntil[deck(deck)][pad] = SystemClock.uptimeMillis() + (loop ? delay : 0) + s.length * 1000L / SR;
				}
			}
		}
		// With the sync engine ready it takes the press and nothing plays here.
		if (SamplerSync.ready()) {
			SamplerSync.trigger(ctx, deck(deck), pad, loop);
			return;
		}
		// Without the sync engine, play here.
		play(ctx, deck, pad, loop ? delay : 0);
	}

	/** Plays one pad of a deck, quantised to the followed deck when the sync engine runs. */
	public static void playPad(Context ctx, int deck, int pad) {
		// Always asks for the delayed, quantised path with a delay of 0.
		trigger(ctx, deck, pad, true, 0);
	}

	/** File filters for pack manifests. */
	static boolean jsonFilter(File dir, String name) { return name.endsWith(".json"); }
	static boolean oldJsonFilter(File dir, String name) { return name.endsWith(".json"); }

	/** Halt one deck's looping pad. */
	public static void stop(int deck, int pad) {
		// Same as stopLoop(); also tells the sync engine.
		stopLoop(deck, pad);
	}

	/** The PCM a pad of the given pack plays. */
	public static short[] pcmFor(Context ctx, int pack, int pad) {
		// Out-of-range pads give null; built-in pads come from the cache, while custom pads are
		// decoded again on each call.
		ensure(ctx);
		return pad < 0 || pad >= PADS ? null : sound(ctx, pack, pad);
	}

	/**
	 * Built-in pads are synthesised once and cached; custom pads are decoded from their file on
	 * every call, then cut to their in/out points.
	 */
	private static short[] sound(Context ctx, int pack, int pad) {
		final short[] s;
		if (pack < BUILTIN_IDS.length) {
			// Filled under the class lock so two threads asking at once get the same array.
			synchronized (DjSampler.class) {
				if (cache[pack][pad] == null) cache[pack][pad] = makeSynth(pack, pad);
				s = cache[pack][pad];
			}
			return s;
		}
		CustomPack pk = customAt(pack);
		// An unknown custom index gives an empty array, which play() treats as nothing to play.
		if (pk == null) return new short[0];
		PadSpec spec = pk.pads[pad];
		// Missing, disabled or unreadable custom sounds fall back to a synth voice.
		if (spec == null || !spec.enabled || spec.path == null || spec.path.isEmpty())
			return makeSynth(0, pad);
		short[] all = decodeFile(new File(spec.path));
		if (all == null || all.length == 0) return makeSynth(0, pad);
		// The start is clamped inside the decoded audio: in 1.5 s is sample 66,150, or the last
		// sample if the file is shorter.
		int s0 = Math.max(0, Math.min(all.length - 1, Math.round(spec.inSec * SR)));
		// An out point counts only when it is more than 20 ms past the in point: in 1.0 and out
		// 2.0 keep samples 44,100 to 88,200, while out 1.01 keeps everything from 1.0 on.
		int s1 = spec.outSec > spec.inSec + 0.02f
			? Math.max(s0 + 1, Math.min(all.length, Math.round(spec.outSec * SR)))
			: all.length;

		short[] cut = new short[s1 - s0];
		System.arraycopy(all, s0, cut, 0, cut.length);
		return PadAudio.startOnSound(cut, SR, spec.mode == MODE_LOOP);
	}

	// === Synth kits ===

	private static short[] makeSynth(int pack, int pad) {
		// Voice lengths in seconds, one per voice index.
		final double[] len = { 0.45, 0.25, 0.09, 0.30, 0.55, 0.35, 0.70, 0.90 };
		// Each kit shifts its pads three voices along: kit 1, pad 2 uses voice 5, and kit 2, pad 7
		// uses (7 + 6) % 8 = 5 too.
		int voice = (pad + pack * 3) % 8;
		double dur = len[voice];
		// The third kit plays its voices 15% shorter: 0.45 s becomes 0.3825 s.
		if (pack == 2) dur *= 0.85;
		// Kit 0, pad 0 lasts 0.45 s, which is 19,845 samples.
		int n = (int) (dur * SR);
		float[] f = new float[n];
		// Seeded noise, so a pad sounds the same every time it is made.
		Random noise = new Random(31L * pack + 17L * pad);
		// Each kit raises pitch by 12%: the factor is 1.0, 1.12 and 1.24 for kits 0 to 2.
		double key = 1.0 + pack * 0.12, ph = 0, y = 0;
		for (int i = 0; i < n; i++) {
			double t = (double) i / SR;
			double x = noise.nextDouble() * 2 - 1;
			switch (voice) {
				// Pitch falls from 155 Hz towards 45 Hz; the phase is accumulated so the sweep
				// stays continuous.
				case 0 -> {
					double f0 = 45 + 110 * Math.exp(-t * 30);
					ph += 2 * Math.PI * f0 * key / SR;
					f[i] = (float) (Math.sin(ph) * Math.exp(-t * 7));
				}
				// Noise burst plus a 185 Hz tone, both decaying.
				case 1 -> f[i] = (float) (x * 0.7 * Math.exp(-t * 18)
					+ 0.5 * Math.sin(2 * Math.PI * 185 * key * t) * Math.exp(-t * 25));
				// The difference of two noise samples tilts the noise towards the highs.
				case 2 -> {
					f[i] = (float) (0.5 * (x - y) * Math.exp(-t * 45));
					y = x;
				}
				// Three noise bursts 12 ms apart, followed by a slower tail.
				case 3 -> {
					double e = 0;
					for (int b = 0; b < 3; b++) {
						double tt = t - b * 0.012;
						if (tt >= 0) e = Math.max(e, Math.exp(-tt * 120));
					}
					e = Math.max(e, 0.5 * Math.exp(-t * 14));
					f[i] = (float) (x * e * 0.8);
				}
				// A tone near 160 Hz with a 5.5 Hz wobble of plus or minus 1% and a quieter octave
				// above.
				case 4 -> {
					ph += (1 + 0.01 * Math.sin(2 * Math.PI * 5.5 * t)) * (160 * key) * 2 * Math.PI / SR;
					f[i] = (float) ((Math.sin(ph) * Math.exp(-t * 6)
						+ 0.3 * Math.sin(2 * ph) * Math.exp(-t * 9)));
				}
				// A 55 Hz tone driven through tanh, with a 5 ms attack (t * 200 reaches 1 at 5
				// ms).
				case 5 -> {
					ph += 2 * Math.PI * 55 * key / SR;
					f[i] = (float) (Math.tanh((Math.sin(ph) + 0.3 * Math.sin(2 * ph)) * 2.2)
						* 0.7 * Math.min(1, t * 200) * Math.exp(-t * 3));
				}
				// Three sawtooth waves at the listed frequencies times key, rising over about 3.3
				// ms.
				case 6 -> {
					double s = 0;
					for (double fr : new double[] { 440 * key, 523.25 * key, 659.25 * key }) s += ((fr * t) % 1) * 2 - 1;
					f[i] = (float) (0.22 * s * Math.exp(-t * 5) * Math.min(1, t * 300));
				}
				// Only voice 7 lands here; its pitch climbs twelvefold over the sound, from 200 Hz
				// to 2,400 Hz at key 1, under a half-sine envelope.
				default -> {
					ph += 2 * Math.PI * 200 * key * Math.pow(12, t / dur) / SR;
					f[i] = (float) ((Math.sin(ph) * 0.5 + 0.15 * x) * Math.sin(Math.PI * t / dur));
				}
			}
		}
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			// Short fade-out so the end doesn't click.
			double gain = i > n - 400 ? (n - i) / 400.0 : 1;
			// Scaled to 28,000 and clamped to plus or minus 32,767 so loud voices clip instead of
			// wrapping.
			s[i] = (short) Math.max(-32767, Math.min(32767, f[i] * gain * 28000));
		}
		return s;
	}

	// === Where the sounds live ===

	public static File packsDir(Context ctx) {
		// App-specific external storage when available, else internal files; the folder is created
		// on first use.
		File es = ctx.getExternalFilesDir(null);
		File d = new File(es != null ? es : ctx.getFilesDir(), "sample_packs");
		if (!d.exists()) d.mkdirs();
		return d;
	}

	/**
	 * One custom pack: its manifest fields, its sound list and the eight pad slots the decks play.
	 */
	public static final class CustomPack {
		String id;
		String name;
		int bankType;
		// "" for hand-made packs, "server" for packs synced from the server.
		String origin = "";
		String author = "";
		int version;
		/**
		 * Read from and written back to the manifest as plain integers.
		 */
		final List<Integer> colors = new ArrayList<>();
		//Where the pad files live.
		File folder;
		/**
		 * May hold more than PADS sounds; only the first PADS appear on pads.
		 */
		final List<PadSpec> samples = new ArrayList<>();

		// The first PADS samples as the pads show them; empty slots get a blank pad.
		final PadSpec[] pads = new PadSpec[PADS];

		/**
		 * Fresh packs start with eight blank pads labelled "Pad 1" to "Pad 8".
		 */
		public CustomPack() {
			for (int i = 0; i < PADS; i++) {
				pads[i] = new PadSpec();
				pads[i].label = "Pad " + (i + 1);
			}
		}

		/**
		 * Pad slots share objects with samples, so editing pads[i] also edits samples[i] for each
		 * i below the list size; later slots are only created when null.
		 */
		public void syncPadsFromSamples() {
			for (int index = 0; index < PADS; index++) {
				if (index < samples.size()) pads[index] = samples.get(index);
				else if (pads[index] == null) {
					pads[index] = new PadSpec();
					pads[index].label = "Pad " + (index + 1);
				}
			}
		}
	}

	/**
	 * One sound on a pad: a file in the pack folder, its rebuilt absolute path, and edit settings
	 * where in and out of 0 mean the whole file.
	 */
	public static final class PadSpec {
		String label = "Pad";
		// Which file in the pack folder this pad plays (basename only)
		String file = "";
		String path = "";
		int mode = MODE_ONESHOT;
		boolean enabled = true;
		float inSec;
		float outSec;
		// Tempo, 0 when unset.
		int bpm;
		// The file this pad's audio was edited from.
		String source = "";
	}

	/**
	 * Moves packs from internal filesDir/sample_packs into their current homes: server packs under
	 * packsDir, user packs into new user folders.
	 */
	private static void moveOldPacks(Context ctx) {
		File old = new File(ctx.getFilesDir(), "sample_packs");
		File[] olds = old.listFiles((dir, name) -> name.endsWith(".json"));
		if (olds == null) return;
		for (File f : olds) {
			try {
				JSONObject o = new JSONObject(new String(readAll(f), StandardCharsets.UTF_8));
				String id = o.optString("id", f.getName().replace(".json", ""));
				File src = new File(old, id);
				// Server packs are marked by origin "server" in their manifest; any other origin
				// moves as a user pack.
				boolean server = "server".equals(o.optString("origin"));
				File dest = server ? new File(packsDir(ctx), id) : newUserFolder(ctx, o.optString("name", id));
				// Without external storage the new home is the old folder, so the pack is already in place.
				if (server && dest.equals(src)) continue;
				File[] files = src.listFiles();
				if (files != null) {
					// The destination folder is created only when the old pack folder could be
					// listed.
					dest.mkdirs();
					for (File file : files) {
						copyFile(file, new File(dest, file.getName()));
					}
				}
				// Server packs keep their manifest beside the folder; user packs keep it inside.
				File manifest = server ? new File(packsDir(ctx), id + ".json")
					: new File(dest, "pack.json");
				// Everything is copied before anything is deleted; a copy that throws skips the
				// deletes, so the old pack stays in place.
				copyFile(f, manifest);
				deleteTree(src);
				f.delete();
			} catch (Exception x) {
				// A failed move is logged and the next pack is tried.
				Log.w("sw-sampler", "moving " + f.getName() + ": " + x);
			}
		}
	}

	/**
	 * Copies in 64 KB blocks until read() returns -1 or 0.
	 */
	private static void copyFile(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from);
			 FileOutputStream out = new FileOutputStream(to)) {
			byte[] b = new byte[64 * 1024];
			int n;
			while ((n = in.read(b)) > 0) out.write(b, 0, n);
		}
	}

	/** A file in the folder with this name, or with a number added if that one exists. */
	private static File uniqueName(File dir, String name) {
		// A free name is returned unchanged; "kick.wav" taken gives "kick_2.wav", then
		// "kick_3.wav", up to "_998", and after that a time stamp.
		File f = new File(dir, name);
		if (!f.exists()) return f;
		int dot = name.lastIndexOf('.');
		// The dot must come after the first character, so ".hidden" has no extension.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 2; n < 999; n++) {
			File candidate = new File(dir, base + "_" + n + ext);
			if (!candidate.exists()) return candidate;
		}
		return new File(dir, base + "_" + System.currentTimeMillis() + ext);
	}

	/**
	 * Create a new user pack folder from a human name, with a `.nomedia` file so
	 * the media scanner skips it. Name clashes get a numeric suffix.
	 */
	private static File newUserFolder(Context ctx, String name) {
		// Path-unsafe characters become "_" and leading dots go: "My/Kit:1" becomes "My_Kit_1",
		// and "..." becomes "Pack".
		String safe = name.replaceAll("[\\\\/:*?\"<>|]+", "_").trim();
		while (safe.startsWith(".")) safe = safe.substring(1);
		if (safe.isEmpty()) safe = "Pack";
		File root = userPacksDir(ctx);
		File dir = new File(root, safe);
		// Clashes add a number: "Drums" taken gives "Drums 2", then "Drums 3".
		for (int n = 2; dir.exists(); n++) dir = new File(root, safe + " " + n);
		dir.mkdirs();
		try { new File(dir, ".nomedia").createNewFile(); }
		catch (Exception ignore) {}
		return dir;
	}

	/**
	 * Copy an audio file into the pack folder and describe it as a pad.
	 * @param ctx Application context to scope storage to this app.
	 * @param pack The pack to store the audio in.
	 * @param source Where the audio file came from.
	 * @param sourceId A name for the file
	 */
	public static PadSpec importAudio(Context ctx, CustomPack pack, Uri source, String sourceId) throws IOException {
		// Copies the source into the pack folder and returns a pad spec for it; the pack itself
		// isn't changed or saved here.
		File dir = packFolder(ctx, pack);
		if (!dir.exists()) dir.mkdirs();
		String name = sourceId == null ? "sample.mp3" : sourceId;
		int slash = name.lastIndexOf('/');
		// Only the part after the last slash, then after the last colon, is kept: "audio:1234"
		// becomes "1234", which gets ".mp3" added.
		if (slash >= 0) name = name.substring(slash + 1);
		int colon = name.lastIndexOf(':');
		if (colon >= 0) name = name.substring(colon + 1);
		name = name.replaceAll("[\\\\/:*?\"<>|]+", "_");
		if (!name.contains(".")) name += ".mp3";
		// Never overwrites an existing file in the pack.
		File out = uniqueName(dir, name);
		try (InputStream from = ctx.getContentResolver().openInputStream(source);
			 FileOutputStream to = new FileOutputStream(out)) {
			// A null stream from the resolver is turned into an error; the output file is still
			// closed.
			if (from == null) throw new IllegalStateException("Can't open file");
			byte[] b = new byte[8192];
			int n;
			while ((n = from.read(b)) > 0) to.write(b, 0, n);
		}
		PadSpec spec = new PadSpec();
		spec.file = out.getName();
		spec.path = out.getAbsolutePath();
		spec.enabled = true;
		spec.inSec = 0;
		spec.outSec = 0;
		String label = out.getName();
		int dot = label.lastIndexOf('.');
		if (dot > 0) label = label.substring(0, dot);
		// Label is the file name without extension, cut to 12 characters.
		spec.label = label.length() > 12 ? label.substring(0, 12) : label;
		return spec;
	}

	/**
	 * Cut a region out of a song, save it as a WAV loop in the pack folder
	 * and describe it as a pad. Null when the region is too short.
	 */
	public static PadSpec importLoop(Context ctx, CustomPack pack, String uri, Map<String, String> headers,
			double startSec, double endSec, String name) throws IOException {
		// Returns null when the region can't be decoded or is under 882 samples (20 ms at 44.1
		// kHz).
		short[] pcm = decodeRegion(ctx, uri, headers, startSec, endSec);
		if (pcm == null || pcm.length < 882) return null;
		// Short fades at both ends so the loop doesn't click.
		int fade = Math.min(pcm.length / 4, 110);
		for (int i = 0; i < fade; i++) {
			float g = (float) i / fade;
			pcm[i] = (short) (pcm[i] * g);
			// The same gain is applied from both ends, so the start fades in while the end fades
			// out.
			pcm[pcm.length - 1 - i] = (short) (pcm[pcm.length - 1 - i] * g);
		}
		File dir = packFolder(ctx, pack);
		if (!dir.exists()) dir.mkdirs();
		String base = (name != null && !name.trim().isEmpty() ? name.trim() : "Loop")
			.replaceAll("[\\\\/:*?\"<>|]+", "_");
		// The name is cleaned of path-unsafe characters and never replaces an existing file.
		File out = uniqueName(dir, base + ".wav");
		try (FileOutputStream o = new FileOutputStream(out)) {
			o.write(SampleComposer.wav(pcm, SR));
		}
		PadSpec spec = new PadSpec();
		spec.file = out.getName();
		spec.path = out.getAbsolutePath();
		spec.enabled = true;
		// Loops cut from a song start in loop mode.
		spec.mode = MODE_LOOP;
		spec.label = base.length() > 12 ? base.substring(0, 12) : base;
		return spec;
	}

	/**
	 * Import an audio file and put it on the given pad of the pack.
	 * @param ctx Application context to scope storage to this app.
	 * @param destination Where to store the new audio at.
	 * @param pad The index of the pad to store the audio in.
	 * @param source The URI of the audio file to copy.
	 * @param name The name to give the file.
	 */
	public static File copyAudioIntoPack(Context ctx, CustomPack destination, int pad, Uri source, String name) throws IOException {
		// Imports first, so a failed copy leaves the pack unchanged.
		PadSpec spec = importAudio(ctx, destination, source, name);
		// Pads past the list are filled with placeholders: pad 5 with two samples adds "Pad 3" to
		// "Pad 6" at indices 2 to 5, then index 5 gets the new sound.
		while (destination.samples.size() <= pad) {
			PadSpec empty = new PadSpec();
			empty.label = "Pad " + (destination.samples.size() + 1);
			destination.samples.add(empty);
		}
		destination.samples.set(pad, spec);
		destination.syncPadsFromSamples();
		saveCustom(ctx, destination);
		return new File(spec.path);
	}

	/**
	 * Decode an audio file from disk into 16-bit mono PCM at 44.1 kHz.
	 */
	public static short[] decode(File file) throws SampleCheck.Failure {
		// mime stays empty until a track is chosen, so error details name the format only when it
		// is known.
		String mime = "";
		if (file == null || !file.isFile()) {
			throw new SampleCheck.Failure("Reading the file",
				"The file is missing.",
				file == null ? "" : file.getPath(), false);
		}
		if (file.length() == 0) {
			throw new SampleCheck.Failure("Reading the file",
				"The file is empty.",
				file.getName() + ": 0 bytes", false);
		}
		// Every error we raise leads with this, so a report can't arrive
		// without saying what the file is.
		String who = file.getName() + String.format(Locale.US, " (%.1f MB)", file.length() / 1048576.0);
		MediaExtractor ex = new MediaExtractor();
		MediaCodec codec = null;
		try {
			try {
				// A file MediaExtractor can't open is tried as a plain WAV before giving up.
				ex.setDataSource(file.getAbsolutePath());
			} catch (Exception e) {
				// Anything MediaExtractor can't open may still be a plain WAV,
				// the format we write our own samples in.
				short[] plain = plainWav(file);
				if (plain != null) return plain;
				throw new SampleCheck.Failure("Reading the file",
					"This phone can't read it as audio. It may be damaged, or not really a sound file.",
					who + ": " + e, false);
			}
			// List every track so the error can say what was found.
			StringBuilder tracks = new StringBuilder();
			// Every track's type is collected for the error text, but only the first audio track
			// is decoded.
			int track = -1;
			MediaFormat fmt = null;
			for (int i = 0; i < ex.getTrackCount(); i++) {
				MediaFormat f = ex.getTrackFormat(i);
				String m = f.getString(MediaFormat.KEY_MIME);
				if (tracks.length() > 0) tracks.append(", ");
				tracks.append(m);
				if (track < 0 && m != null && m.startsWith("audio/")) {
					track = i;
					fmt = f;
				}
			}
			if (track < 0) {
				throw new SampleCheck.Failure("Reading the file",
					"There's no audio track in this file.",
					who + ": tracks found: " + (tracks.length() == 0 ? "none" : tracks), false);
			}
			ex.selectTrack(track);
			mime = fmt.getString(MediaFormat.KEY_MIME);
			try {
				codec = MediaCodec.createDecoderByType(mime);
				codec.configure(fmt, null, null, 0);
				codec.start();
			} catch (Exception e) {
				throw new SampleCheck.Failure("Decoding the audio",
					"This phone has no decoder for this format.",
					who + ", " + mime + ": " + e, false);
			}
			// Rates and channel counts start from the track format and may be replaced when the
			// decoder reports its output format.
			int rate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : SR;
			int channels = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
			// Output is taken as 16-bit until the decoder's output format names another encoding.
			int enc = AudioFormat.ENCODING_PCM_16BIT;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			boolean inDone = false, outDone = false;
			int idleSpins = 0;
			// Each pass feeds at most one input buffer and drains at most one output buffer, each
			// waiting up to 10 ms.
			while (!outDone) {
				boolean progress = false;
				if (!inDone) {
					int ii = codec.dequeueInputBuffer(10_000);
					if (ii >= 0) {
						ByteBuffer ib = codec.getInputBuffer(ii);
						int size = ex.readSampleData(ib, 0);
						// A negative size means the extractor is out of data, so an empty
						// end-of-stream buffer is queued.
						if (size < 0) {
							codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inDone = true;
							progress = true;
						} else {
							codec.queueInputBuffer(ii, 0, size, ex.getSampleTime(), 0);
							ex.advance();
							progress = true;
						}
					}
				}
				int oi = codec.dequeueOutputBuffer(info, 10_000);
				// Output format changes update rate, channels and encoding; keys that are absent
				// keep their earlier values.
				if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat of = codec.getOutputFormat();
					if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					enc = of.containsKey(MediaFormat.KEY_PCM_ENCODING) ? of.getInteger(MediaFormat.KEY_PCM_ENCODING) : enc;
					progress = true;
				} else if (oi >= 0) {
					ByteBuffer ob = codec.getOutputBuffer(oi);
					if (info.size > 0 && ob != null) {
						byte[] chunk = new byte[info.size];
						((Buffer) ob).position(info.offset);
						ob.get(chunk);
						pcm.write(chunk);
						// Decoding stops with an error once the raw output passes the 256 MB cap.
						if (pcm.size() > MAX_DECODED_BYTES) {
							throw new SampleCheck.Failure("Decoding the audio",
								"It's too long for a pad.",
								who + ": over " + (MAX_DECODED_BYTES >> 20) + " MB of audio", false);
						}
					}
					codec.releaseOutputBuffer(oi, false);
					progress = true;
					// The loop ends only on the decoder's end-of-stream flag.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
				}
				// Give up only after many passes in a row with no progress.
				idleSpins = progress ? 0 : idleSpins + 1;
				// With both waits running to their timeouts, 500 idle passes last roughly 5 to 10
				// seconds.
				if (idleSpins > 500) {
					throw new SampleCheck.Failure("Decoding the audio",
						"The decoder stopped answering. The file may be damaged.",
						who + ", " + mime + ": stuck after " + (pcm.size() / 1024) + " KB", false);
				}
			}
			// toPcm16() returns null for encodings it has no case for.
			short[] out = toPcm16(pcm.toByteArray(), enc);
			if (out == null) {
				throw new SampleCheck.Failure("Decoding the audio",
					"It decodes to a sample format this app can't use.",
					who + ", " + mime + ": encoding " + enc, false);
			}
			if (out.length == 0) {
				throw new SampleCheck.Failure("Decoding the audio",
					"The decoder found no audio in the file.",
					who + ", " + mime, false);
			}
			// Mixes to mono and resamples to 44.1 kHz as the last step.
			return toMono44100(out, rate, channels);
		} catch (SampleCheck.Failure x) {
			// Failures raised above pass through unchanged instead of being wrapped by the
			// catch-all below.
			throw x;
		} catch (OutOfMemoryError oom) {
			throw new SampleCheck.Failure("Decoding the audio",
				"It's too big for this phone's memory.",
				who + ": " + oom, false);
		} catch (Throwable t) {
			throw new SampleCheck.Failure("Decoding the audio",
				"The file couldn't be decoded. It may be damaged.",
				who + (mime.isEmpty() ? "" : ", " + mime) + ": " + t, false);
		} finally {
			// Codec and extractor are released on every exit path, each step guarded so one
			// failure doesn't skip the next.
			if (codec != null) {
				try { codec.stop(); } catch (Throwable ignore) {}
				try { codec.release(); } catch (Throwable ignore) {}
			}
			try { ex.release(); } catch (Throwable ignore) {}
		}
	}

	/**
	 * Decode a file, or log why not and return null.
	 */
	public static short[] decodeFile(File file) {
		// Turns a decode failure into a logged warning and null.
		try {
			return decode(file);
		} catch (SampleCheck.Failure x) {
			Log.w("sw-sampler", (file == null ? "?" : file.getName())
				+ ": " + x.getMessage() + " " + x.detail);
			return null;
		}
	}

	public static float durationSec(File file) {
		// Decodes the whole file; 88,200 samples give 2.0 s, and a failed decode gives 0.
		short[] pcm = decodeFile(file);
		return pcm == null ? 0f : pcm.length / (float) SR;
	}

	/**
	 * Decode a region of a song for loop creation, from startSec to endSec.
	 */
	public static short[] decodeRegion(Context ctx, String uri, Map<String, String> headers,
			double startSec, double endSec) {
		// An empty source or an end not after the start gives null.
		if (uri == null || uri.isEmpty() || endSec <= startSec) return null;
		MediaExtractor ex = new MediaExtractor();
		MediaCodec codec = null;
		try {
			// A leading "/" marks a file path; anything else is parsed as a URI and opened with
			// the given headers.
			if (uri.startsWith("/")) ex.setDataSource(uri);
			else ex.setDataSource(ctx, Uri.parse(uri), headers);
			int track = -1;
			MediaFormat fmt = null;
			for (int i = 0; i < ex.getTrackCount() && track < 0; i++) {
				MediaFormat f = ex.getTrackFormat(i);
				String m = f.getString(MediaFormat.KEY_MIME);
				if (m != null && m.startsWith("audio/")) {
					track = i;
					fmt = f;
				}
			}
			if (track < 0) return null;
			ex.selectTrack(track);
			final long startUs = (long) (startSec * 1_000_000L);
			final long endUs = (long) (endSec * 1_000_000L);
			// Seeking lands on the sync frame at or before the start, so decoding may begin early;
			// pcmStartUs records where the audio really begins.
			ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
			codec.configure(fmt, null, null, 0);
			codec.start();
			int rate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : SR;
			int channels = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
			int enc = AudioFormat.ENCODING_PCM_16BIT;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			boolean inDone = false, outDone = false;
			int idleSpins = 0;
			long pcmStartUs = -1;
			while (!outDone) {
				boolean progress = false;
				if (!inDone) {
					int ii = codec.dequeueInputBuffer(10_000);
					if (ii >= 0) {
						ByteBuffer ib = codec.getInputBuffer(ii);
						int size = ex.readSampleData(ib, 0);
						long ts = ex.getSampleTime();
						// Input stops 250 ms past the region end, or at the end of the data.
						if (size < 0 || ts > endUs + 250_000L) {
							codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inDone = true;
							progress = true;
						} else {
							codec.queueInputBuffer(ii, 0, size, ts, 0);
							ex.advance();
							progress = true;
						}
					}
				}
				int oi = codec.dequeueOutputBuffer(info, 10_000);
				if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat of = codec.getOutputFormat();
					if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)) enc = of.getInteger(MediaFormat.KEY_PCM_ENCODING);
					progress = true;
				} else if (oi >= 0) {
					ByteBuffer ob = codec.getOutputBuffer(oi);
					if (info.size > 0 && ob != null) {
						// The first output buffer's time marks the start of the decoded audio.
						if (pcmStartUs < 0) pcmStartUs = info.presentationTimeUs;
						byte[] ch = new byte[info.size];
						((Buffer) ob).position(info.offset);
						ob.get(ch);
						pcm.write(ch);
						// Over the byte cap, or stuck for 500 idle passes, the region gives null
						// instead of an error.
						if (pcm.size() > MAX_DECODED_BYTES) return null;
					}
					codec.releaseOutputBuffer(oi, false);
					progress = true;
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
				}
				idleSpins = progress ? 0 : idleSpins + 1;
				if (idleSpins > 500) return null;
			}
			// A null from toPcm16() passes through toMono44100() as null and the region is
			// dropped.
			short[] out = toMono44100(toPcm16(pcm.toByteArray(), enc), rate, channels);
			if (out == null || out.length == 0 || pcmStartUs < 0) return null;
			// The cut starts at the requested start relative to the first decoded sample: start
			// 10.0 s with audio from 9.8 s gives sample 8,820, and 2 s of region gives 88,200
			// samples.
			int start = (int) Math.round((startUs - pcmStartUs) / 1_000_000.0 * SR);
			int count = (int) Math.round((endSec - startSec) * SR);
			// Both values are clamped so the copy stays inside the decoded audio, possibly giving
			// fewer samples than asked.
			start = Math.max(0, Math.min(out.length, start));
			count = Math.max(0, Math.min(out.length - start, count));
			short[] cut = new short[count];
			System.arraycopy(out, start, cut, 0, count);
			return cut;
		} catch (Throwable t) {
			// Any error is logged and gives null.
			Log.w("sw-sampler", "loop from the song: " + t);
			return null;
		} finally {
			if (codec != null) {
				try { codec.stop(); } catch (Throwable ignore) {}
				try { codec.release(); } catch (Throwable ignore) {}
			}
			try { ex.release(); } catch (Throwable ignore) {}
		}
	}

	/**
	 * Reads a plain 16-bit PCM WAV file, the format we write our own samples
	 * in, for when MediaExtractor can't open it.
	 * Returns null for anything else.
	 */
	private static short[] plainWav(File file) {
		try {
			byte[] b = readAll(file);
			ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			// Needs at least a 44-byte header starting with "RIFF" and with "WAVE" at offset 8.
			if (b.length < 44 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' || b[3] != 'F'
				|| b[8] != 'W' || b[9] != 'A' || b[10] != 'V' || b[11] != 'E') return null;
			// Walks the chunks from byte 12, reading format fields from "fmt" and samples from
			// "data".
			int i = 12, channels = 0, rate = 0, bits = 0;
			while (i + 8 <= b.length) {
				int len = le.getInt(i + 4);
				if (len < 0) return null;
				if (b[i] == 'f' && b[i + 1] == 'm' && b[i + 2] == 't') {
					// Format tag 1 is uncompressed PCM; anything else gives null.
					if (le.getShort(i + 8) != 1) return null;
					channels = le.getShort(i + 10);
					rate = le.getInt(i + 12);
					bits = le.getShort(i + 22);
				} else if (b[i] == 'd' && b[i + 1] == 'a' && b[i + 2] == 't' && b[i + 3] == 'a') {
					// A data chunk before a valid 16-bit fmt chunk gives null.
					if (bits != 16 || channels < 1 || rate < 1) return null;
					// Reads the declared data length or what remains of the file, whichever is
					// shorter.
					short[] s = new short[Math.min(len, b.length - (i + 8)) / 2];
					ByteBuffer.wrap(b, i + 8, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
					return toMono44100(s, rate, channels);
				}
				// Chunks are padded to an even length: a 17-byte chunk moves the walk on by 8 + 17
				// + 1 = 26 bytes.
				i += 8 + len + (len & 1);
			}
		} catch (Throwable ignore) {}
		return null;
	}

	/**
	 * Converts raw little-endian PCM to 16-bit samples, keeping interleaved channels as they are.
	 */
	private static short[] toPcm16(byte[] raw, int enc) {
		ByteBuffer le = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		switch (enc) {
			case AudioFormat.ENCODING_PCM_8BIT -> {
				short[] s = new short[raw.length];
				// 8-bit samples are unsigned: 0x80 becomes 0 and 0xFF becomes 127 << 8 = 32,512.
				for (int i = 0; i < s.length; i++) s[i] = (short) (((raw[i] & 0xff) - 128) << 8);
				return s;
			}
			case AudioFormat.ENCODING_PCM_16BIT -> {
				short[] s = new short[raw.length / 2];
				le.asShortBuffer().get(s);
				return s;
			}
			case AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
				short[] s = new short[raw.length / 3];
				for (int i = 0; i < s.length; i++)
					s[i] = (short) ((raw[i * 3 + 2] << 8) | (raw[i * 3 + 1] & 0xff));
				return s;
			}
			case AudioFormat.ENCODING_PCM_32BIT -> {
				short[] s = new short[raw.length / 4];
				// Keeps the upper 16 bits of each 32-bit sample.
				for (int i = 0; i < s.length; i++) s[i] = (short) (le.getInt(i * 4) >> 16);
				return s;
			}
			case AudioFormat.ENCODING_PCM_FLOAT -> {
				short[] s = new short[raw.length / 4];
				for (int i = 0; i < s.length; i++)
					s[i] = (short) Math.max(-32768, Math.min(32767, Math.round(le.getFloat(i * 4) * 32767f)));
				return s;
			}
			default -> {
				return null;
			}
		}
	}

	/**
	 * Null or empty input is returned as it is.
	 */
	private static short[] toMono44100(short[] s, int rate, int channels) {
		if (s == null || s.length == 0) return s;
		if (channels > 1) {
			// Channels are averaged, and a trailing partial frame is dropped: stereo (1000, -200)
			// becomes 400.
			short[] mono = new short[s.length / channels];
			for (int i = 0; i < mono.length; i++) {
				int sum = 0;
				for (int ch = 0; ch < channels; ch++) sum += s[i * channels + ch];
				mono[i] = (short) (sum / channels);
			}
			s = mono;
		}
		if (rate == SR) return s;
		// New length scales by 44,100 / rate: 48,000 samples at 48 kHz become 44,100.
		int n = Math.max(1, (int) ((long) s.length * SR / Math.max(1, rate)));
		short[] out = new short[n];
		for (int i = 0; i < n; i++) {
			// Linear interpolation between neighbours: output sample 1 at 48 kHz reads position
			// 1.088, mixing 91% of sample 1 with 9% of sample 2.
			double p = i * (double) rate / SR;
			int i0 = (int) p, i1 = Math.min(s.length - 1, i0 + 1);
			double f = p - i0;
			out[i] = (short) (s[Math.min(i0, s.length - 1)] * (1 - f) + s[i1] * f);
		}
		return out;
	}

	public static List<CustomPack> customs() {
		// The live list, so callers see later changes to it.
		return customs;
	}

	/** Make a new, empty user pack. */
	public static CustomPack createPack(Context ctx, String name) {
		ensure(ctx);
		CustomPack pack = new CustomPack();
		// The id comes from the current time in milliseconds.
		pack.id = "pack_" + System.currentTimeMillis();
		String packName = name != null && !name.trim().isEmpty() ? name.trim() : "New pack";
		pack.name = packName;
		pack.folder = newUserFolder(ctx, packName);
		// Appended at the end, so its index is packCount() - 1.
		customs.add(pack);
		saveCustom(ctx, pack);
		return pack;
	}

	/** Remove a pack with its files, and keep each deck on its own pack. */
	public static void deletePack(Context ctx, CustomPack pack) {
		if (pack == null) return;
		// Ids before removal let each deck find its pack again at its new index.
		String[] before = packIds();
		customs.remove(pack);
		File manifest = packJson(ctx, pack);
		File dir = packFolder(ctx, pack);
		// Removes the manifest and the whole pack folder.
		manifest.delete();
		deleteTree(dir);
		String[] ids = packIds();
		for (int d = 0; d < DECKS; d++) {
			// Decks follow their pack to its new index. A deck whose pack was removed stops its
			// loops and takes the pack now at its index, or the last pack left. Each deck's index
			// and id are saved again.
			int next = -1;
			// With decks on indices 4 and 5, deleting index 3 moves them to 3 and 4; a deck that
			// was on index 3 stops its loops and takes the pack now at 3, or the last pack.
			for (int p = 0; deckPack[d] < before.length && p < ids.length; p++) {
				if (ids[p].equals(before[deckPack[d]])) next = p;
			}
			if (next < 0) {
				stopAllLoops(d);
				next = clampPack(deckPack[d]);
			}
			deckPack[d] = next;
			Prefs.putInt(ctx, prefKey(d), deckPack[d]);
			Prefs.put(ctx, prefKey(d) + ".id", ids[deckPack[d]]);
		}
		// The sync engine gets the old id list.
		SamplerSync.packsMoved(before);
	}

	/** Save composed audio as a WAV loop in the deck's pack and put it on a free pad. */
	public static int addComposed(Context ctx, int packIndex, short[] samples, String label, int bpm) {
		// packIndex goes through pack(), which reads it as a deck number and returns that deck's
		// pack; built-in packs give -1.
		CustomPack pack = customAt(pack(packIndex));
		if (pack == null || samples == null || samples.length == 0) return -1;
		File dir = packFolder(ctx, pack);
		if (!dir.exists()) dir.mkdirs();
		// The WAV never replaces an existing file in the pack.
		File out = uniqueName(dir, label + ".wav");
		try (FileOutputStream o = new FileOutputStream(out)) {
			o.write(SampleComposer.wav(samples, SR));
		} catch (Exception x) {
			return -1;
		}
		PadSpec spec = new PadSpec();
		spec.file = out.getName();
		spec.path = out.getAbsolutePath();
		spec.enabled = true;
		spec.mode = MODE_LOOP;
		spec.bpm = bpm;
		spec.label = label.length() > 12 ? label.substring(0, 12) : label;
		// Returns the sound's index in samples, or -1.
		return appendSound(ctx, packIndex, spec);
	}

	/** Append sound file to pack, on the first empty pad if there is one */
	public static int appendSound(Context ctx, int packIndex, PadSpec sound) {
		// As above, packIndex is read as a deck number.
		int realPack = pack(packIndex);
		CustomPack pack = customAt(realPack);
		if (pack == null || sound == null) return -1;
		// Added sounds are always set to loop mode.
		sound.mode = MODE_LOOP;
		// The first slot among the first PADS whose sound has neither path nor file is reused.
		for (int index = 0; index < Math.min(PADS, pack.samples.size()); index++) {
			PadSpec existing = pack.samples.get(index);
			boolean empty = existing == null
				|| (existing.path == null || existing.path.isEmpty())
				&& (existing.file == null || existing.file.isEmpty());
			if (empty) {
				pack.samples.set(index, sound);
				pack.syncPadsFromSamples();
				saveCustom(ctx, pack);
				SamplerSync.forgetPack(realPack);
				return index;
			}
		}
		// With no free slot the sound is appended, which may put it past the pads; the returned
		// index says where.
		pack.samples.add(sound);
		pack.syncPadsFromSamples();
		saveCustom(ctx, pack);
		SamplerSync.forgetPack(realPack);
		return pack.samples.size() - 1;
	}

	/** Add a sound to the pack and put it on the given pad. */
	public static void addPadSound(Context ctx, int packIndex, int pad, PadSpec sound) {
		CustomPack pack = customAt(pack(packIndex));
		if (pack == null || sound == null) return;
		pack.samples.add(sound);
		// The new last sound is swapped onto the pad.
		setPadSound(ctx, packIndex, pad, pack.samples.size() - 1);
	}

	/** Rewrite a pad's file mapping so that the pad plays the selected sound. */
	public static void setPadSound(Context ctx, int packIndex, int pad, int sound) {
		int realPack = pack(packIndex);
		CustomPack pack = customAt(realPack);
		// Built-in packs, bad pads and unknown sounds are ignored.
		if (pack == null || pad < 0 || pad >= PADS || sound < 0 || sound >= pack.samples.size()) return;
		// Loops on both affected pads stop on every deck showing this pack.
		for (int deck = 0; deck < DECKS; deck++) {
			if (pack(deck) == realPack) {
				stopLoop(deck, pad);
				if (sound < PADS) stopLoop(deck, sound);
			}
		}
		while (pack.samples.size() <= pad) {
			PadSpec empty = new PadSpec();
			empty.label = "Pad " + (pack.samples.size() + 1);
			pack.samples.add(empty);
		}
		// A swap, not a copy: with ten sounds, pad 1 and sound 9 trade places, so the old pad 1
		// sound moves off the pads to index 9.
		if (sound != pad) Collections.swap(pack.samples, pad, sound);
		pack.syncPadsFromSamples();
		saveCustom(ctx, pack);
		SamplerSync.forgetPack(realPack);
	}

	/**
	 * Take a sound off a pad. Extra sounds beyond the pads fill the gap; the
	 * pad's files are deleted from the pack folder when nothing else uses them.
	 */
	public static boolean deletePadSound(Context ctx, int packIndex, int pad) {
		int realPack = pack(packIndex);
		CustomPack pack = customAt(realPack);
		// Built-in packs, bad pads and pads past the list give false.
		if (pack == null || pad < 0 || pad >= PADS || pad >= pack.samples.size()) return false;
		PadSpec spec = pack.samples.get(pad);
		if (spec == null) return false;
		// A pad with neither path nor file has nothing to delete and gives false.
		if ((spec.path == null || spec.path.isEmpty()) && (spec.file == null || spec.file.isEmpty())) return false;
		for (int deck = 0; deck < DECKS; deck++) {
			if (pack(deck) == realPack) stopLoop(deck, pad);
		}
		// With more than PADS sounds, the last one fills the gap: ten sounds and pad 2 move index
		// 9 onto pad 2, leaving nine.
		if (pack.samples.size() > PADS) {
			List<PadSpec> samples = pack.samples;
			samples.set(pad, samples.remove(samples.size() - 1));
		} else {
			PadSpec empty = new PadSpec();
			empty.label = "Pad " + (pad + 1);
			pack.samples.set(pad, empty);
		}
		// Both the pad's file and the file it was edited from may be deleted.
		String[] names = { spec.path, spec.source };
		for (String name : names) {
			if (name == null || name.isEmpty()) continue;
			// Names starting with "/" are absolute; others are looked up in the pack folder.
			File f = name.startsWith("/") ? new File(name) : new File(packFolder(ctx, pack), name);
			boolean used = false;
			// A file still used by any other sound, by path, file or source name, is kept.
			for (PadSpec other : pack.samples) {
				if (other != null && (f.getAbsolutePath().equals(other.path)
					|| f.getName().equals(other.file) || f.getName().equals(other.source))) used = true;
			}
			File dir = packFolder(ctx, pack);
			// Only files directly inside this pack's folder are deleted.
			if (!used && f.isFile() && f.getParentFile() != null && f.getParentFile().equals(dir)) f.delete();
		}
		pack.syncPadsFromSamples();
		saveCustom(ctx, pack);
		SamplerSync.forgetPack(realPack);
		return true;
	}

	/** A saved edit writes a new file and remaps the pad to it; the original stays put. */
	public static boolean saveEdit(Context ctx, int packIndex, int pad, short[] samples) {
		// As above, packIndex is read as a deck number; built-in packs give false.
		int packId = pack(packIndex);
		CustomPack pack = customAt(packId);
		if (pack == null || samples == null || samples.length == 0) return false;
		PadSpec pad2 = pack.pads[pad];
		if (pad2 == null) return false;
		File dir = packFolder(ctx, pack);
		String base = pad2.label == null || pad2.label.trim().isEmpty() ? "Edit"
			: pad2.label.trim().replaceAll("[\\\\/:*?\"<>|]+", "_");
		// The edit is named from the label: "Kick" gives "Kick_edit.wav", then "Kick_edit_2.wav".
		File out = uniqueName(dir, base + "_edit.wav");
		try (FileOutputStream o = new FileOutputStream(out)) {
			o.write(SampleComposer.wav(samples, SR));
		} catch (Exception x) {
			return false;
		}
		for (int deck = 0; deck < DECKS; deck++) {
			if (pack(deck) == packId) {
				stopLoop(deck, pad);
			}
		}
		// Remember the file the first edit was made from.
		if (pad2.source == null || pad2.source.isEmpty()) pad2.source = pad2.file;
		pad2.file = out.getName();
		pad2.path = out.getAbsolutePath();
		// The new file already holds the edited audio, so in and out points reset to the whole
		// file.
		pad2.inSec = 0;
		pad2.outSec = 0;
		saveCustom(ctx, pack);
		SamplerSync.forgetPack(packId);
		return true;
	}

	public static PadSpec padSpec(int pack, int pad) {
		// Null unless the deck's pack is custom and the pad has a file path.
		CustomPack custom = customAt(pack(pack));
		return custom != null && pad >= 0 && pad < PADS
			&& custom.pads[pad] != null && custom.pads[pad].path != null && !custom.pads[pad].path.isEmpty()
			? custom.pads[pad] : null;
	}

	/** The server pack with this id. */
	public static CustomPack serverPack(String tag) {
		for (CustomPack p : customs) {
			// Only packs with origin "server" match.
			if ("server".equals(p.origin) && tag.equals(p.id)) return p;
		}
		return null;
	}

	/**
	 * All sounds of the deck's custom pack, or null for a builtin pack.
	 */
	public static List<PadSpec> sounds(int packIndex) {
		// The live list, read through the deck the argument names.
		CustomPack pack = customAt(pack(packIndex));
		return pack == null ? null : pack.samples;
	}

	/**
	 * Tries the shared Documents folder and returns it only when it exists or can be made and is
	 * writable; otherwise app storage.
	 */
	public static File userPacksDir(Context ctx) {
		File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		File d = new File(docs, "SyncWave/Sample packs");
		// Prefer the shared Documents folder; fall back to app storage when it can't be written.
		if (d.isDirectory() || d.mkdirs()) {
			if (d.canWrite()) return d;
		}
		File es = ctx.getExternalFilesDir(null);
		d = new File(es != null ? es : ctx.getFilesDir(), "My sample packs");
		if (!d.exists()) d.mkdirs();
		return d;
	}

	/**
	 * The folder holding a pack's files.
	 */
	private static File packFolder(Context ctx, CustomPack pack) {
		// User packs have their own folder; others use packsDir/<id>.
		return pack.folder != null ? pack.folder : new File(packsDir(ctx), pack.id);
	}

	/**
	 * Every pack's id, the builtin ones first.
	 */
	public static String[] packIds() {
		// Position in this array is the pack index.
		String[] ids = new String[packCount()];
		System.arraycopy(BUILTIN_IDS, 0, ids, 0, BUILTIN_IDS.length);
		for (int index = 0; index < customs.size(); index++) {
			ids[BUILTIN_IDS.length + index] = customs.get(index).id;
		}
		return ids;
	}

	public static String packName(int pack) {
		// The argument is read as a deck number via pack().
		int p = pack(pack);
		if (p < BUILTIN_IDS.length) return BUILTIN_NAMES[p];
		CustomPack custom = customAt(p);
		return custom != null ? custom.name : "Pack";
	}

	public static String[] packNames() {
		// Indexed by raw pack index, unlike packName().
		String[] names = new String[packCount()];
		System.arraycopy(BUILTIN_NAMES, 0, names, 0, BUILTIN_NAMES.length);
		for (int i = 0; i < customs.size(); i++) names[BUILTIN_NAMES.length + i] = customs.get(i).name;
		return names;
	}

	public static void reloadCustoms(Context ctx) {
		// Old ids are only taken when packs were loaded, so the sync engine hears about moves only
		// after a real rescan.
		String[] oldIds = customsLoaded ? packIds() : null;
		customsLoaded = false;
		ensure(ctx);
		if (oldIds != null) SamplerSync.packsMoved(oldIds);
	}

	/**
	 * Uptime in milliseconds when each one-shot pad stops sounding; 0 means silent.
	 */
	private static final long[][] soundingUntil = new long[DECKS][PADS];

	/**
	 * Stops every loop on one deck.
	 */
	public static void stopAllLoops(int deck) {
		// Stops pads 0 to 7; deck numbers are folded by stopLoop().
		for (int pad = 0; pad < PADS; pad++) stopLoop(deck, pad);
	}

	public static void stopLoop(int deck, int pad) {
		if (pad < 0 || pad >= PADS) return;
		final int d = deck(deck);
		// The sync engine is told first, then the local timer and track are cleared.
		SamplerSync.stop(null, d, pad, false);
		soundingUntil[d][pad] = 0;
		AudioTrack track = looping[d][pad];
		// The slot is cleared before the track is stopped, so it is free even if stop or release
		// throws.
		looping[d][pad] = null;
		if (track != null) try {
			track.stop();
			track.release();
		} catch (Throwable ignore) {
		}
	}

	/** Is this pad making sound right now? A finished one shot turns dark on its own. */
	public static boolean sounding(int deck, int pad) {
		// A looping pad counts as sounding; a one-shot counts until its recorded end time passes.
		return pad >= 0 && pad < PADS
			&& (isLooping(deck, pad) || SystemClock.uptimeMillis() < soundingUntil[deck(deck)][pad]);
	}
}
