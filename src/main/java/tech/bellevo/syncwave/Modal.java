/*
 * Builds centered card dialogs over a dimmed full-screen scrim, plus the row, section, badge and
 * switch views that fill them. The private constructor assembles the scrim, card, optional header,
 * a scrolling or fixed body and a hidden action row. Factories pick the variant; callers then add
 * views to body, add buttons and call show. chooseOne and chooseMany are complete pickers: each
 * keeps a filtered copy of the choices that a search box rebuilds and a BaseAdapter renders, and
 * reports through Picked or Saved. In chooseMany the shared set holds ids switched off, so each
 * toggle shows the inverse of set membership.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import androidx.appcompat.widget.SwitchCompat;

/** Centered card dialogs built on a stock Dialog. */
final class Modal {
  /** single-choice picker */
  public interface Picked { void got(String id); }
  /** multi-choice picker; replies with the final set of ids switched off */
  public interface Saved { void got(Set<String> ids); }

  /** one row of a picker. {@link #danger()} marks it as destructive. */
  public static final class Choice {
    /**
     * id is what callbacks receive and the key looked up in picker sets; sub may be null or empty,
     * and pickers then hide the second line.
     */
    final String id, label, sub;
    boolean danger;
    public Choice(String id, String label, String sub) { this.id = id; this.label = label; this.sub = sub; }
    /**
     * Returns this so it can be chained onto the constructor.
     */
    public Choice danger() { danger = true; return this; }
  }

  private final Ui ui;
  final Dialog dialog;
  LinearLayout card;
  /**
   * body takes caller content; actions stays GONE until the first button() call.
   */
  final LinearLayout body, actions;

  private Modal(android.app.Activity a, String title, String sub, boolean scrollable) {
    ui = new Ui(a);
    // Translucent theme so only the scrim painted by root covers the activity behind.
    dialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);

    FrameLayout root = new FrameLayout(a);
    root.setBackgroundColor(0xB3000000);
    // Only taps outside the card reach this, because the card is clickable and consumes its own
    // taps.
    root.setOnClickListener(this::onScrimClicked);

    // card: capped at 88% of the screen height so the header + actions stay on screen;
    // the card limits its own measured height and the body scrolls inside it.
    int screenW = a.getResources().getDisplayMetrics().widthPixels;
    // For example, a 2000 px tall display gives a cap of 1760 px.
    int maxH = Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.88f);
    card = new LinearLayout(a) {
      @Override public void onMeasure(int wSpec, int hSpec) {
        int want = MeasureSpec.getSize(hSpec);
        // Height becomes at most the smaller of the cap and the parent's size; body has height 0
        // and weight 1, so it gets what header and actions leave and scrolls instead of pushing
        // the actions off screen.
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(Math.min(maxH, want), MeasureSpec.AT_MOST));
      }
    };
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(ui.round(ui.bg, 20, ui.line));
    card.setElevation(ui.px(24));
    card.setPadding(ui.px(20), ui.px(16), ui.px(16), ui.px(18));
    card.setClickable(true);

    if (title != null) {
      LinearLayout head = ui.row();
      LinearLayout txt = ui.col();
        txt.addView(ui.ellipsize(ui.text(title, 18, ui.text, true), 2));
        if (sub != null && !sub.isEmpty())
          txt.addView(ui.muted(sub, 12.5f), ui.margins(Ui.fillW(), 0, 3, 0, 0));
        // The text column takes the remaining width with weight 1, keeping the close icon at the
        // right edge.
        JsFormat.RowLayoutHelper.addWeighted(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, head, txt);
        head.addView(ui.icon(R.drawable.ic_x, "Close", ui.muted, 40, this::onCloseClicked));
        card.addView(head, ui.margins(Ui.fillW(), 0, 0, 0, 10));
    } else {
        // Without a header, even padding replaces the header-oriented padding set above.
        card.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16));
    }

    body = ui.col();
    if (scrollable) {
      // The scrollable variant wraps body; the list variant adds body directly because those
      // pickers supply their own ListView.
      ScrollView scroll = new ScrollView(a); scroll.addView(body);
      card.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    } else {
      card.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    actions = ui.row(); actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); actions.setVisibility(View.GONE);
    card.addView(actions, ui.margins(Ui.fillW(), 0, 12, 0, 0));

    // Width is the narrower of px(540) and the screen width less px(32), so on narrow screens the
    // card keeps a px(16) gap on each side.
    root.addView(card, new FrameLayout.LayoutParams(Math.min(ui.px(540), screenW - ui.px(32)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    dialog.setContentView(root);
    Window w = dialog.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(0));
      // -1 is MATCH_PARENT: the window fills the screen so the scrim covers all of it.
      w.setLayout(-1, -1);
      // The window resizes for the keyboard so the search field and action row stay reachable.
      w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  void onScrimClicked(View ignored) { dialog.dismiss(); }

  void onCloseClicked(View ignored) { dialog.dismiss(); }

  /** runs the button's callback, or just closes the modal when there is none */
  void onButtonClicked(Runnable callback, View ignored) {
    // A callback that wants the modal closed must dismiss it itself; Save does this through
    // saveAndDismiss.
    if (callback != null) callback.run();
    else dialog.dismiss();
  }

  static void saveAndDismiss(Modal modal, Saved saved, Set<String> picks) {
    // Closes first, then hands over the very set the picker mutated.
    modal.dismiss();
    saved.got(picks);
  }

  /** switches every listed choice off */
  static void selectAll(List<Choice> all, Set<String> picks, BaseAdapter adapter, Runnable update, View ignored) {
    // picks holds ids switched off, so adding them turns rows off; only the list passed in, the
    // filtered rows, is affected.
    for (Choice choice : all) picks.add(choice.id);
    adapter.notifyDataSetChanged();
    update.run();
  }

  /** switches every listed choice on */
  static void deselectAll(List<Choice> all, Set<String> picks, BaseAdapter adapter, Runnable update, View ignored) {
    for (Choice choice : all) picks.remove(choice.id);
    adapter.notifyDataSetChanged();
    update.run();
  }

  /**
   * Optional tinted badge before a chevron: good picks ui.good, else ui.accent, on the same color
   * at 14% alpha; null or empty text yields the chevron alone.
   */
  public static View badgeArrow(Ui ui, String txt, boolean good) {
    LinearLayout l = ui.row();
    if (txt != null && !txt.isEmpty()) {
      int fg = good ? ui.good : ui.accent;
      TextView b = ui.badge(txt, fg, Ui.alpha(fg, 0.14f)); b.setAllCaps(false);
      l.addView(b, ui.margins(Ui.wrap(), 0, 0, 6, 0));
    }
    l.addView(Modal.chevron(ui)); return l;
  }

  /** small trailing chevron for rows that open a picker/modal. */
  public static View chevron(Ui ui) {
    ImageView v = new ImageView(ui.c); v.setImageResource(R.drawable.ic_right); v.setColorFilter(ui.muted);
    v.setLayoutParams(Ui.lp(ui.px(20), ui.px(20))); return v;
  }

  /**
   * saved fires only from Save; scrim, close icon and Cancel drop all changes.
   */
  public static void chooseMany(Activity a, String title, String hint, List<Choice> all, Set<String> initial, Saved saved) {
    Ui ui = new Ui(a);
    Modal modal = Modal.list(a, title, hint);

    // ids that are switched off; a choice's toggle shows on when its id is absent
    Set<String> picks = new LinkedHashSet<>(initial);
    List<Choice> shown = new ArrayList<>(all);

    TextView count = ui.muted("", 12.5f);
    // Counts over all choices, not the filtered ones: 10 choices with 3 ids in picks show "7 of 10
    // on".
    Runnable updateCount = () -> { int ex = 0; for (Choice c : all) if (!picks.contains(c.id)) ex++; count.setText(ex + " of " + all.size() + " on"); };
    updateCount.run();

    android.widget.TextView search = ui.input("Search", "");
    modal.body.addView(search, Ui.fillW());

    // bulk row: live "x of y on" + All on / All off for the listed choices
    ViewGroup barLay = ui.row();
      barLay.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    ListView list = new ListView(a);
    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return shown.size(); }
      @Override public Object getItem(int i) { return shown.get(i); }
      @Override public long getItemId(int i) { return i; }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        Choice c = shown.get(position);
        LinearLayout row; LinearLayout text; TextView label; TextView sub; SwitchCompat sw;
        // Recycled rows rely on fixed child order (text column at 0 holding label then sub, switch
        // at 1); the else branch must keep that order.
        if (convertView instanceof LinearLayout) {
          row = (LinearLayout) convertView;
          text = (LinearLayout) row.getChildAt(0);
          label = (TextView) text.getChildAt(0);
          sub = (TextView) text.getChildAt(1);
          sw = (SwitchCompat) row.getChildAt(1);
        } else {
          row = ui.row(); row.setPadding(ui.px(6), ui.px(10), ui.px(4), ui.px(10));
          text = ui.col();
          label = ui.ellipsize(ui.text("", 15, ui.text, false), 1); text.addView(label);
          sub = ui.ellipsize(ui.muted("", 12), 1); text.addView(sub);
          row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          sw = Modal.toggle(ui, false); row.addView(sw);
        }
        label.setText(c.label);
        sub.setText(c.sub == null ? "" : c.sub); sub.setVisibility(c.sub == null || c.sub.isEmpty() ? View.GONE : View.VISIBLE);
        // On when the id is absent from the off-set.
        sw.setChecked(!picks.contains(c.id));
        return row;
      }
    };
    // "All on" removes ids and "All off" adds them, both over shown, so while a search is active
    // only matching rows change.
    barLay.addView(ui.small("All on", 4, (v) -> Modal.deselectAll(shown, picks, adapter, updateCount, v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
    barLay.addView(ui.small("All off", 1, (v) -> Modal.selectAll(shown, picks, adapter, updateCount, v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
    modal.body.addView(barLay, ui.margins(Ui.fillW(), 0, 10, 0, 6));
    list.setAdapter(adapter);
    list.setDivider(new ColorDrawable(ui.line)); list.setDividerHeight(Math.max(1, ui.px(1)));
    list.setSelector(ui.focusRing(false));
    list.setOnItemClickListener((parent, v, position, id) -> {
      Choice c = shown.get(position);
      // remove returns false when the id was absent, and it is then added, so each tap flips
      // membership.
      if (!picks.remove(c.id)) picks.add(c.id);
      adapter.notifyDataSetChanged(); updateCount.run();
    });
    modal.body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    // Matches the query against label plus sub, lowercased with Locale.ROOT; an empty query
    // restores every choice, and "wi" would match a label "WiFi".
    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a2) {} public void onTextChanged(CharSequence s, int i, int b, int c) {}
      public void afterTextChanged(Editable s) {
        String q = s.toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Choice c : all) if (q.isEmpty() || (c.label + " " + (c.sub == null ? "" : c.sub)).toLowerCase(Locale.ROOT).contains(q)) shown.add(c);
        adapter.notifyDataSetChanged();
      }});

    // A null callback makes Cancel just dismiss, and the edited picks set is discarded with the
    // dialog.
    modal.button("Cancel", 2, null);
    modal.button("Save", 0, () -> saveAndDismiss(modal, saved, picks));

    modal.show();
    list.requestFocus();  // start with focus in the list
  }

  /**
   * picked fires only on a row tap; closing by scrim or close icon reports nothing.
   */
  public static void chooseOne(Activity a, String title, String hint, List<Choice> all, String current, Picked picked) {
    Ui ui = new Ui(a);
    Modal modal = Modal.list(a, title, hint);
    List<Choice> shown = new ArrayList<>(all);

    android.widget.TextView search = ui.input("Search", "");
    // The box is shown only for more than 8 choices; with fewer it is never attached, so the
    // filter below never runs.
    if (all.size() > 8) modal.body.addView(search, ui.margins(Ui.fillW(), 0, 0, 0, 8));

    ListView list = new ListView(a);
    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return shown.size(); }
      @Override public Object getItem(int i) { return shown.get(i); }
      @Override public long getItemId(int i) { return i; }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        Choice c = shown.get(position);
        // A null current equals no id, so no row is highlighted.
        boolean sel = c.id.equals(current);
        // Rows are rebuilt each time rather than recycled, since selected rows carry a different
        // background and an extra check icon.
        LinearLayout row = ui.row(); row.setPadding(ui.px(10), ui.px(12), ui.px(10), ui.px(12));
        if (sel) row.setBackground(ui.round(ui.accentSoft, 12, 0));
        LinearLayout text = ui.col();
        text.addView(ui.ellipsize(ui.text(c.label, 15, sel ? ui.accent : ui.text, sel), 1));
        if (c.sub != null && !c.sub.isEmpty())
          text.addView(ui.ellipsize(ui.muted(c.sub, 12), 1));
        JsFormat.RowLayoutHelper.addWeighted(0, -2, 1, row, text);
        if (sel) {
          ImageView check = new ImageView(ui.c); check.setImageResource(R.drawable.ic_check); check.setColorFilter(ui.accent);
          row.addView(check, Ui.lp(ui.px(20), ui.px(20)));
        }
        return row;
      }
    };
    list.setAdapter(adapter);
    list.setDivider(null); list.setSelector(ui.focusRing(false));
    // position indexes the filtered list, so the reported id is the one actually tapped.
    list.setOnItemClickListener((parent, v, position, id) -> { modal.dismiss(); picked.got(shown.get(position).id); });
    modal.body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a2) {} public void onTextChanged(CharSequence s, int i, int b, int c) {}
      public void afterTextChanged(Editable s) {
        String q = s.toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        // Only the label is searched here, unlike chooseMany, which also searches sub.
        for (Choice c : all) if (q.isEmpty() || c.label.toLowerCase(Locale.ROOT).contains(q)) shown.add(c);
        adapter.notifyDataSetChanged();
      }});

    modal.show();
    // scroll so the current choice sits near the top, then focus the list
    int index = 0;
    // The last match wins and no match leaves 0; index 5 gives setSelection(3), leaving two rows
    // above the current one.
    for (int i = 0; i < shown.size(); i++) if (shown.get(i).id.equals(current)) index = i;
    list.setSelection(Math.max(0, index - 2));
    list.requestFocus();
  }

  /** modal without a header; caller adds rows to {@link #body} */
  public static Modal bare(android.app.Activity a) { return new Modal(a, null, null, true); }

  /**
   * Header with title and close icon, and a scrolling body.
   */
  public static Modal make(Activity a, String title, String sub) { return new Modal(a, title, sub, true); }

  /** modal whose body does not scroll, for pickers that host their own ListView */
  public static Modal list(Activity a, String title, String sub) { return new Modal(a, title, sub, false); }

  /**
   * settings row: optional accent icon tile + title + subtitle + optional trailing view;
   * onClick fires for a tap anywhere on the row.
   */
  public static LinearLayout row(Ui ui, int iconRes, String title, String sub, View trailing, View.OnClickListener onClick) {
    LinearLayout row = ui.row();
    row.setPadding(ui.px(14), ui.px(12), ui.px(12), ui.px(12));
    row.setMinimumHeight(ui.px(62));
    // Ripple drawn over a rounded surface so taps show feedback inside the row's shape.
    row.setBackground(ui.ripple(ui.round(ui.surface, 16, ui.line), true));
    row.setFocusable(true); row.setClickable(true); row.setOnClickListener(onClick);

    if (iconRes != 0) {
      FrameLayout tile = new FrameLayout(ui.c);
      tile.setBackground(ui.round(ui.accentSoft, 12, 0));
      ImageView icon = new ImageView(ui.c); icon.setImageResource(iconRes); icon.setColorFilter(ui.accent);
      tile.addView(icon, new FrameLayout.LayoutParams(ui.px(20), ui.px(20), Gravity.CENTER));
      row.addView(tile, ui.margins(Ui.lp(ui.px(38), ui.px(38)), 0, 0, 12, 0));
    }

    LinearLayout txt = ui.col();
    txt.addView(ui.ellipsize(ui.text(title, 15, ui.text, true), 2));
    if (sub != null && !sub.isEmpty())
      txt.addView(ui.ellipsize(ui.muted(sub, 12.5f), 3), ui.margins(Ui.fillW(), 0, 2, 0, 0));
    // The weighted text column fills the space between the icon tile and the trailing view.
    JsFormat.RowLayoutHelper.addWeighted(0, -2, 1, row, txt);

    if (trailing != null) row.addView(trailing, ui.margins(Ui.wrap(), 8, 0, 0, 0));
    return row;
  }

  public static TextView section(Ui ui, String label) {
    // Locale.ROOT keeps uppercasing independent of the device language's case rules.
    TextView text = ui.text(label.toUpperCase(Locale.ROOT), 11.5f, ui.muted, true); text.setLetterSpacing(0.12f);
    text.setPadding(ui.px(4), ui.px(14), 0, ui.px(6));
    return text;
  }

  public static SwitchCompat toggle(Ui ui, boolean on) {
    // third argument: the switch style attribute resource id
    SwitchCompat sw = new SwitchCompat(ui.c, null, 2130969600);
    // Neither focusable nor clickable: the switch only displays state, and taps go to the row or
    // list item listener that flips it.
    sw.setChecked(on); sw.setFocusable(false); sw.setClickable(false);
    // The first matching state set wins: checked gives a white thumb, anything else a muted one.
    android.content.res.ColorStateList th = new android.content.res.ColorStateList(
      new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
      new int[]{Color.WHITE, ui.muted});
    android.content.res.ColorStateList tr = new android.content.res.ColorStateList(
      new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
      new int[]{ui.accent, Ui.alpha(ui.muted, 0.35f)});
    sw.setThumbTintList(th); sw.setTrackTintList(tr);
    return sw;
  }

  public Modal button(String label, int kind, Runnable onClick) {
    actions.setVisibility(View.VISIBLE);
    TextView button = ui.button(label, 0, kind, (v) -> onButtonClicked(onClick, v));
    // Buttons are appended in call order and pushed to the right by the row's END gravity.
    actions.addView(button, ui.margins(Ui.wrap(), 8, 0, 0, 0));
    return this;
  }

  public Modal show() {
    // The card starts transparent and slightly shrunk, then grows to full size over 150 ms.
    card.setAlpha(0f); card.setScaleX(0.96f); card.setScaleY(0.96f);
    card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
    Immersive.show(dialog);
    return this;
  }
  public void dismiss() { dialog.dismiss(); }
}
