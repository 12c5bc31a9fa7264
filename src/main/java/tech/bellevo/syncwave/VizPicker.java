/*
 * Builds and shows a bottom-sheet grid of visualizer choices: a cover tile, the classic styles,
 * then 46 presets. The constructor fills a fixed master list, `applyFilter` copies matching
 * entries into `shown`, and the RecyclerView adapter reads only `shown`. Each bound tile gets a
 * live preview view and a click handler that closes the sheet before reporting the tile's id
 * through `Picked`. `current` marks one tile as playing and sets the starting scroll position.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Visualizer picker sheet: one searchable grid with "Cover and video", the classic visualizer
 * styles and the 46 DJ presets. Each tile shows a preview of its renderer; picking a tile closes
 * the sheet and reports the id through the callback.
 */
final class VizPicker {
  /**
   * Search matches `label` and `sub` only, never `id`; `id` is what the callback receives.
   */
  public static final class Item { final String id, label, sub; public Item(String i, String l, String s){id=i;label=l;sub=s;} }

  /** Result callback: the picked viz id — "cover", a classic style, or a preset id. */
  public interface Picked { void picked(String id); }

  private final Activity act;
  private final Ui ui;
  private final String current;
  private final int hue;
  private final Picked picked;

  /**
   * Filled once in the constructor and never changed; `shown` is rebuilt from it on every search
   * edit.
   */
  private final List<Item> all = new ArrayList<>();
  private final List<Item> shown = new ArrayList<>();

  private BottomSheetDialog sheet;
  private RecyclerView.Adapter<Tile> adapter;

  /**
   * Entries of `STYLE_CYCLE` start at index 1, so its first entry gets no tile. The grid holds 1 +
   * (STYLE_CYCLE.length - 1) + 46 items in that order.
   */
  private VizPicker(Activity a, String cur, int hue, Picked p) {
    act = a; ui = new Ui(a); current = cur; this.hue = hue; picked = p;
    all.add(new Item("cover", "Cover and video", "Artwork or video"));
    for (int i = 1; i < PlayerPanel.STYLE_CYCLE.length; i++) {
      String m = PlayerPanel.STYLE_CYCLE[i];
      all.add(new Item(m, VisualizerView.label(m), "Classic"));
    }
    for (int i = 0; i < 46; i++) all.add(new Item(VizPresetView.id(i), VizPresetView.label(i), "DJ " + (i + 1)));
    shown.addAll(all);
  }

  /** Builds the sheet and opens it. */
  public static void show(Activity a, String cur, int hue, Picked p) { new VizPicker(a, cur, hue, p).open(); }

  /**
   * `adapter` is assigned here before the sheet is shown, and `applyFilter` depends on it being
   * set.
   */
  private void open() {
    sheet = new BottomSheetDialog(act);
    LinearLayout sheetCol = ui.col();
    sheetCol.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(8));
    sheetCol.setBackground(ui.round(ui.surface, 22, ui.line));

    LinearLayout head = ui.row();
    head.setGravity(Gravity.CENTER_VERTICAL);
    ViewGroup titles = ui.col();
    titles.addView(ui.text("Visualizer", 20, ui.text, true));
    titles.addView(ui.muted("Every screen in the room shows your pick · tap the button to step through", 12));
    head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    head.addView(ui.icon(R.drawable.ic_x, "Close", ui.muted, 40, v -> onCloseClicked(this, v)));
    sheetCol.addView(head, Ui.fillW());

    TextView search = ui.input("Search visualizers", "");
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) { applyFilter(s.toString()); }
    });
    sheetCol.addView(search, ui.margins(Ui.fillW(), 0, 10, 0, 10));

    // Three columns on wide screens, two otherwise; the grid takes 62% of the screen height.
    RecyclerView rv = new RecyclerView(act);
    // Uses three columns when the screen is at least 600dp wide; at 599dp it uses two.
    rv.setLayoutManager(new GridLayoutManager(act, act.getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2));
    rv.setAdapter(adapter = new RecyclerView.Adapter<Tile>() {
      @Override public int getItemCount() { return shown.size(); }
      @Override public Tile onCreateViewHolder(ViewGroup p, int t) { return new Tile(); }
      @Override public void onBindViewHolder(Tile h, int pos) { h.bind(shown.get(pos)); }
    });
    // A 2000px-tall display gives a grid 1240px high, fixed whatever the item count.
    int rvHeight = Math.round(act.getResources().getDisplayMetrics().heightPixels * 0.62f);
    sheetCol.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rvHeight));

    sheet.setContentView(sheetCol);
    // Clear the sheet container's default background and open it expanded.
    sheet.setOnShowListener(dlg -> onSheetShow(this, dlg));
    Immersive.show(sheet);
    // At this point `shown` still equals `all`, so the index is the item's position in the full
    // list.
    int curIndex = indexOf(current);
    // A result of 0 is already in view and -1 means `current` matched no id, so both skip the
    // scroll.
    if (curIndex > 0) rv.scrollToPosition(curIndex); // bring the current pick into view
  }

  /**
   * The query is trimmed and lowercased with the root locale, so typing " DJ " matches every
   * preset through its "DJ n" subtitle. An empty query restores the full list. The whole grid is
   * then rebound.
   */
  private void applyFilter(String raw) {
    String q = raw.trim().toLowerCase(Locale.ROOT);
    shown.clear();
    for (Item it : all) {
      if (q.isEmpty() || it.label.toLowerCase(Locale.ROOT).contains(q) || it.sub.toLowerCase(Locale.ROOT).contains(q)) shown.add(it);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Searches `shown`, not `all`, so the result depends on the current filter and is -1 when the id
   * is filtered out or unknown.
   */
  private int indexOf(String id) {
    for (int i = 0; i < shown.size(); i++) if (shown.get(i).id.equals(id)) return i;
    return -1;
  }

  /** One preview tile: a renderer in a rounded well, with the label and subtitle below. */
  static void onSheetShow(VizPicker p, DialogInterface dlg) {
    // If the container view is not found, the sheet keeps its default background and state. When
    // it is found, dragging is turned off, so the sheet closes only through the close icon or the
    // dialog's own dismissal.
    View wrap = p.sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
    if (wrap != null) {
      wrap.setBackgroundColor(Color.TRANSPARENT);
      BottomSheetBehavior<View> b = BottomSheetBehavior.from(wrap);
      b.setState(BottomSheetBehavior.STATE_EXPANDED);
      b.setDraggable(false);
    }
  }

  /**
   * Dismisses without calling `picked`, so closing reports no choice.
   */
  static void onCloseClicked(VizPicker p, View v) { p.sheet.dismiss(); }

  /**
   * An inner class, so each tile reads the picker's `act`, `ui`, `current` and `hue` directly.
   */
  public final class Tile extends RecyclerView.ViewHolder {
    VizPicker picker() { return VizPicker.this; }

    final FrameLayout stage;
    final TextView name, sub;

    public Tile() {
      super(new LinearLayout(act));
      LinearLayout tile = (LinearLayout) itemView;
      tile.setOrientation(LinearLayout.VERTICAL);
      tile.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(6));
      RecyclerView.LayoutParams lp =
          new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
      tile.setLayoutParams(lp);

      stage = new FrameLayout(act);
      // Clipping to the 12dp rounded outline keeps the preview renderer inside the rounded
      // corners.
      stage.setClipToOutline(true);
      stage.setOutlineProvider(new ViewOutlineProvider() {
        @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ui.px(12)); }
      });
      tile.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(96)));

      name = ui.ellipsize(ui.text("", 13, ui.text, true), 1);
      tile.addView(name, ui.margins(Ui.fillW(), 4, 6, 4, 0));
      sub = ui.ellipsize(ui.muted("", 11), 1);
      tile.addView(sub, ui.margins(Ui.fillW(), 4, 0, 4, 0));
    }

    public void bind(Item it) {
      // Holders are recycled across items, so the previous item's preview view must be removed
      // before adding a new one.
      stage.removeAllViews();
      // Only the tile whose id equals `current` gets the accent tint (18% alpha), the accent
      // border and text colour, and the "playing now" suffix.
      boolean focused = it.id.equals(current);
      itemView.setBackground(ui.ripple(ui.round(
          focused ? Ui.alpha(ui.accent, 0.18f) : Color.TRANSPARENT, 16,
          focused ? ui.accent : Color.TRANSPARENT), true));
      name.setText(it.label);
      name.setTextColor(focused ? ui.accent : ui.text);
      sub.setText(focused ? it.sub + " · playing now" : it.sub);

      // A non-negative index means the id belongs to a preset; any other id falls through to the
      // cover check and then to the classic renderer.
      int presetIndex = VizPresetView.index(it.id);
      if (presetIndex >= 0) {
        VizPresetView v = new VizPresetView(act);
        v.setStyle(presetIndex);
        stage.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      } else if ("cover".equals(it.id)) {
        // Cover placeholder: a dark well with a tinted music note.
        stage.setBackgroundColor(Color.rgb(20, 24, 36));
        ImageView v = new ImageView(act);
        v.setImageResource(R.drawable.ic_music);
        v.setColorFilter(ui.accent);
        stage.addView(v, new FrameLayout.LayoutParams(ui.px(36), ui.px(36), Gravity.CENTER));
      } else {
        stage.setBackgroundColor(Color.rgb(8, 10, 20));
        VisualizerView v = new VisualizerView(act);
        stage.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.set(true, it.id, hue, true, true);
      }
      // Pick + close.
      itemView.setOnClickListener(v -> onTileClick(this, it, v));
    }

    /**
     * The sheet is dismissed first, then the callback gets the id, so a callback that opens new UI
     * does so after this sheet is closed.
     */
    static void onTileClick(Tile tile, Item it, View v) {
      tile.picker().sheet.dismiss();
      tile.picker().picked.picked(it.id);
    }
  }
}
