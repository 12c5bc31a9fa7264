package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Runs a sample through {@link SampleCheck} and writes the result to a
 *  composed WAV next to it. Originals are never modified. The composition
 *  reports what it did so the user can see it. */
final class SampleComposer {

   private static final String FIXED = "_fixed";

   private SampleComposer() {}

   public static final class Outcome {
      String name;
      SampleCheck.Failure failure; // null when composed fine
      SampleCheck.Result result;
      DjSampler.PadSpec pad;       // null when nothing survives
   }

   public interface Keep {
      void add(List<DjSampler.PadSpec> pads);
   }

   /** Import one picked file into the pack and compose it.
    *  Leaves the original alone. */
   public static Outcome addFile(Context ctx, DjSampler.CustomPack pack, Uri uri,
         String displayName) {
      Outcome outcome = new Outcome();
      outcome.name = displayName;
      DjSampler.PadSpec pad;
      try {
         pad = DjSampler.importAudio(ctx, pack, uri, displayName);
      } catch (Exception e) {
         outcome.failure = new SampleCheck.Failure("Copying the file",
            "It couldn't be copied into the pack.", e.toString(), false);
         return outcome;
      }

      SampleCheck.Options opts = new SampleCheck.Options();
      opts.fileName = displayName;
      try {
         outcome.result = compose(ctx, pad, opts);
         outcome.pad = pad;
      } catch (SampleCheck.Failure f) {
         outcome.failure = f;
         // Playable-but-unusable audio stays in the pack as it was;
         // anything worse is removed again rather than left behind.
         if (f.playable) {
            outcome.pad = pad;
         } else {
            discard(pad);
         }
      }
      return outcome;
   }

   /** A summary per outcome, with fixes, warnings and failures spelled
    *  out beneath. Failed pads that are still playable can be added
    *  unchanged or left out. */
   public static void report(Activity activity, List<Outcome> outcomes, Keep keep) {
      Ui ui = new Ui(activity);
      int primary = DjSkin.pick(activity, "text", 0xFFF2F6FC);
      int secondary = DjSkin.pick(activity, "dim", 0xFF8CABB0);

      LinearLayout col = ui.col();
      col.setPadding(ui.px(22), ui.px(8), ui.px(22), ui.px(8));
      List<DjSampler.PadSpec> keepAnyway = new ArrayList<>();
      int composed = 0;
      for (Outcome o : outcomes) {
         LinearLayout row = ui.col();
         row.addView(ui.text(o.name, 14.5f, primary, true), Ui.fillW());
         if (o.failure != null) {
            row.addView(ui.text("" + o.failure.reason, 13f, 0xFFFF5A7A, true),
               ui.margins(Ui.fillW(), 0, 2, 0, 0));
            String det = "Step: " + o.failure.step
               + (o.failure.detail.isEmpty() ? "" : "\nDetails: " + o.failure.detail);
            TextView dt = ui.text(det, 12f, secondary, false);
            dt.setTypeface(android.graphics.Typeface.MONOSPACE);
            dt.setTextIsSelectable(true);
            row.addView(dt, ui.margins(Ui.fillW(), 0, 2, 0, 0));
            if (o.pad != null) keepAnyway.add(o.pad);
         } else {
            composed++;
            row.addView(ui.text("" + o.result.headline(44100),
               13f, 0xFF2BE38B, true),
               ui.margins(Ui.fillW(), 0, 2, 0, 0));
            for (String f : o.result.fixes) {
               row.addView(ui.text("" + f, 12.5f, secondary, false), Ui.fillW());
            }
            for (String t : o.result.warnings) {
               row.addView(ui.text("" + t, 12.5f, 0xFFFFC24A, false), Ui.fillW());
            }
         }
         col.addView(row, ui.margins(Ui.fillW(), 0, 0, 0, 12));
      }
      ScrollView scroll = new ScrollView(activity);
      scroll.addView(col);

      int total = outcomes.size();
      String title = composed == total
         ? (total == 1 ? "Sound ready" : "All " + total + " sounds ready")
         : (composed == 0
            ? (total == 1 ? "Couldn't compose this sound" : "Couldn't compose these sounds")
            : composed + " of " + total + " sounds ready");
      SwDialog d = new SwDialog(activity);
      d.setTitle(title).setView(scroll).setCancelable(false);
      if (keepAnyway.isEmpty()) {
         d.setPositiveButton("OK", (dialog, which) -> addEmptyList(keep, dialog, which));
      } else {
         // Playable failures go in unchanged, or are discarded.
         d.setPositiveButton("Add unchanged",
            (dialog, which) -> addList(keep, keepAnyway, dialog, which));
         d.setNegativeButton("Leave out",
            (dialog, which) -> discardAndAddEmptyList(keepAnyway, keep, dialog, which));
      }
      d.show();
   }

   @SuppressWarnings("unchecked")
   private static void addEmptyList(Keep keep, DialogInterface dialog, int which) {
       keep.add(new ArrayList());
   }

   @SuppressWarnings("unchecked")
   private static void addList(Keep keep, List list, DialogInterface dialog, int which) {
       keep.add(list);
   }

   @SuppressWarnings("unchecked")
   private static void discardAndAddEmptyList(List pads, Keep keep, DialogInterface dialog,
           int which) {
       for (DjSampler.PadSpec o : (List<DjSampler.PadSpec>) pads) {
           SampleComposer.discard(o);
       }
       keep.add(new ArrayList());
   }

   // Relays for the dialog dispatchers: the three report buttons above.
   static void onKeepChoice(Keep keep, DialogInterface dialog, int which) { addEmptyList(keep, dialog, which); }

   static void onKeepChoice(int which, DialogInterface dialog, ArrayList pads, Keep keep) { addList(keep, pads, dialog, which); }

   static void onListChoice(int which, DialogInterface dialog, ArrayList pads, Keep keep) { discardAndAddEmptyList(pads, keep, dialog, which); }

   /** Delete a pad's composed file when the user declines it. */
   public static void discard(DjSampler.PadSpec pad) {
       if (pad != null && pad.path != null && !pad.path.isEmpty()) new File(pad.path).delete();
   }

   /** Put back the untouched original a pad was composed from and delete
    *  the composed copy. Returns false when there is no original to
    *  restore. */
   public static boolean restore(DjSampler.PadSpec pad) {
       if (pad.source == null || pad.source.isEmpty() || pad.path == null) return false;
       File composed = new File(pad.path);
       File original = new File(composed.getParentFile(), pad.source);
       if (!original.isFile()) return false;
       composed.delete();
       pad.file = original.getName();
       pad.path = original.getAbsolutePath();
       pad.source = "";
       pad.inSec = 0;
       pad.outSec = 0;
       return true;
   }

   /** Decode the pad's source, check it, and write the composed file.
    *  Updates the pad in place: new file, mode, detected bpm. The pad's
    *  in/out marks are cleared. */
   public static SampleCheck.Result compose(Context ctx, DjSampler.PadSpec pad,
         SampleCheck.Options opts) throws SampleCheck.Failure {

      File src = new File(pad.path == null ? "" : pad.path);
      short[] pcm = DjSampler.decode(src);

      SampleCheck.Result r;
      try {
         r = SampleCheck.compose(pcm, 44100, opts);
      } catch (OutOfMemoryError e) {
         // Report running out of memory as a failure instead of crashing.
         throw new SampleCheck.Failure("Checking the audio",
            "It's too big for this phone's memory.", e.toString(), false);
      }

      File dst = fixedFile(src);
      write(r.pcm, 44100, dst);

      // Remember the untouched original the first time a pad is composed.
      if (!src.getName().equals(dst.getName())
            && (pad.source == null || pad.source.isEmpty())) {
         pad.source = src.getName();
      }

      pad.file = dst.getName();
      pad.path = dst.getAbsolutePath();
      pad.inSec = 0;
      pad.outSec = 0;
      pad.mode = r.loop ? 1 : 0;
      pad.bpm = r.bpm > 0 ? r.bpmRounded() : 0;
      return r;
   }

   /** The composed copy's file: the source's base name with a single
    *  "_fixed" suffix and a .wav ending, in the same folder. */
   private static File fixedFile(File src) {
      String base = src.getName();
      int dot = base.lastIndexOf('.');
      if (dot > 0) base = base.substring(0, dot);
      if (base.endsWith(FIXED)) base = base.substring(0, base.length() - FIXED.length());
      return new File(src.getParentFile(), base + FIXED + ".wav");
   }

   /** 16-bit mono PCM as WAV bytes. */
   public static byte[] wav(short[] pcm, int rate) {
      int dataLen = pcm.length * 2;
      ByteBuffer b = ByteBuffer.allocate(dataLen + 44).order(ByteOrder.LITTLE_ENDIAN);
      b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(dataLen + 36).put(new byte[]{'W', 'A', 'V', 'E'});
      b.put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 1);
      b.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
      b.put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataLen);
      for (short s : pcm) b.putShort(s);
      return b.array();
   }

   /** Write to a ".part" file first, then rename it into place. */
   private static void write(short[] pcm, int rate, File dst) throws SampleCheck.Failure {
      File part = new File(dst.getParentFile(), dst.getName() + ".part");
      try (FileOutputStream out = new FileOutputStream(part)) {
         out.write(wav(pcm, rate));
      } catch (Exception e) {
         part.delete();
         long free = dst.getParentFile() == null ? 0L : dst.getParentFile().getUsableSpace();
         throw new SampleCheck.Failure("Saving the sound", "The finished sound couldn't be saved.",
            e + String.format(Locale.US, " (%.0f MB free)", free / 1048576.0), true);
      }
      if (dst.exists()) dst.delete();
      if (!part.renameTo(dst)) {
         part.delete();
         throw new SampleCheck.Failure("Saving the sound", "The finished sound couldn't be saved.",
            "Couldn't rename it to " + dst.getName(), true);
      }
   }

}
