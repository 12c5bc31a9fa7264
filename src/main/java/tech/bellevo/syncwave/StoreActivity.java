/*
 * Runs the store screen that lists skins, sampler packs, loops and FX packs, and lets the user
 * buy, download, update, use or delete them. load seeds the local skins, then asks for the pack
 * and skin lists, and each answer is merged into the shared items map and order list through
 * addPack and addOnlineSkin. A countdown redraws the shelf once both answers are in. fill rebuilds
 * the visible shelf from shown() as a hero plus rows, and ties each card's action button back to
 * its Item so paintAction can relabel it as downloads progress. Theme colours are set in onCreate
 * before build, and wearing or deleting the worn skin recreates the activity so it repaints in the
 * new colours.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The DJ store: shelves of skins, sampler packs, loops and FX, each led by a featured hero above a
 *  list of rows. */
public final class StoreActivity extends androidx.appcompat.app.AppCompatActivity {

    /** Shelves, in the order they head up the screen. */
    static final int SKINS = 0, SAMPLERS = 1, LOOPS = 2, FX = 3;
    /**
     * Indexed by the shelf constants above: it labels the chips, prefixes the hero's meta line,
     * and its length bounds the shelf clamp in onCreate.
     */
    private static final String[] SHELVES = { "Skins", "Samplers", "Loops", "FX" };

    /** Background behind card art; the same in every theme. */
    private static final int ART_BG = 0xFF1F1D1C;

    /** The search text, the shown shelf, the target deck (negative for both) and whether only items on
     *  this phone are listed. */
    private String query = "";
    /**
     * True from each load() until both list requests have answered; empty() shows the loading
     * message while it holds.
     */
    private boolean loading = true;
    private boolean mineOnly;
    /**
     * shelf is clamped to a valid SHELVES index in onCreate; deck keeps the intent's value, -1
     * when none was given, and steers the pack button labels and usePack.
     */
    private int shelf, deck;

    /** Everything listed this open, keyed so a pack and its skin never collide. Built-in skins are seeded
     *  first, so they show before — and without — the network. */
    private final Map<String, Item> items = new HashMap<>();
    /**
     * order fixes display order by first insertion; every add goes through item() and every
     * removal drops the entry from both items and order, so the two stay in step.
     */
    private final List<Item> order = new ArrayList<>();

    /** Default colours; an active skin's theme replaces them in onCreate. */
    private int HEAD = 0xFF2A292A, CREAM = 0xFFF6F0E8, CARD = 0xFFFFFBF6;
    private int INK = 0xFF1E1C1B, SUB = 0xFF665D55, RULE = 0xFFE4DBCF;
    /** The action fill sits on the accent, so its ink follows the theme's ink-on-accent. */
    private int BRONZE = 0xFFA4714A, BRONZE_DARK = 0xFF87583A, ON_BRONZE = 0xFFFFFFFF;
    /**
     * Layout helper created at the start of onCreate; every build step uses it, so build must not
     * run before it exists.
     */
    private Ui ui;

    /**
     * One chip per shelf, indexed like SHELVES; each build makes a new array.
     */
    private TextView[] chips;
    /**
     * content lives inside shelfScroll for the single-column layout; columns holds the landscape
     * hero-beside-list split and is hidden otherwise.
     */
    private LinearLayout columns, content;
    private ScrollView shelfScroll;
    /**
     * The mine toggle's icon, tinted by paintMine to show whether the phone filter is on.
     */
    private ImageView mineIcon;
    /**
     * Error text from a failed pack list, null when there is none; load clears it and empty()
     * shows it with a retry button.
     */
    private String problem;

    /**
     * Adds a card for each skin on the phone under "skin:" plus its id, skipping any skin a store
     * card already holds. item() returns the existing Item for a repeated key, so calling this
     * again after a reload adds no duplicates. The local wording is written only when no store
     * data is attached, so a store card sharing the key keeps its price and description.
     */
    private void addBuiltInSkins() {
        for (DjSkin.Pack p : DjSkin.packs(this)) {
            if (isStoreSkin(p.id)) continue;             // the store still knows this one: keep its card
            Item it = item("skin:" + p.id);
            it.shelf = SKINS;
            it.name = p.name;
            it.skinId = p.id;
            if (it.pack == null) {
                // Example: an imported skin reads Yours and Imported, a bundled one Included and
                // Built in.
                it.price = p.imported ? "Yours" : "Included";
                it.about = p.imported ? "A skin you added to this phone." : "A full look for the decks, buttons, faders and meters.";
                it.meta = p.imported ? "Imported" : "Built in";
            }
        }
    }

    /** Add the configured promo banners above a shelf's cards. Skipped while you are searching or
     *  filtering to just your phone: a promotion is not a result. */
    private void addOffers(LinearLayout parent) {
        if (!query.trim().isEmpty() || mineOnly) return;
        JSONArray offers = AppConfig.get(this).optJSONArray("offers");
        if (offers == null) return;
        // Taken once so every offer in this pass is judged against the same moment, and passed on
        // to offerCard for its countdown.
        long now = System.currentTimeMillis();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            if (o == null) continue;
            // Expired offers stop showing.
            if (o.has("endsAt") && !o.isNull("endsAt") && o.optLong("endsAt") <= now) continue;
            // Each banner is a fixed ui.px(104) tall with a 12-unit gap beneath it.
            parent.addView(offerCard(o, now), ui.margins(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.px(104)), 0, 0, 0, 12));
        }
    }

    /**
     * Merges one store skin into the cards. The id goes through SampleLibrary.safe and an empty
     * result is ignored, so the key and the prefs names built from it match the ones act() writes
     * after a download.
     */
    private void addOnlineSkin(JSONObject skin) {
        String id = SampleLibrary.safe(skin.optString("id"));
        if (id.isEmpty()) return;
        // A hidden built-in skin drops its store card
        if (skin.optBoolean("builtin") && "hidden".equals(skin.optString("status"))) {
            Item old = items.remove("skin:" + id);
            if (old != null) order.remove(old);
            return;
        }
        Item it = item("skin:" + id);
        // builtIn needs skinId already set on this item and DjSkin to report the id as built in;
        // addBuiltInSkins sets skinId when a local skin shares this key.
        boolean builtIn = it.skinId != null && DjSkin.isBuiltIn(this, id);
        it.shelf = SKINS;
        it.pack = skin;
        it.name = skin.optString("name", id);
        it.about = skin.optString("description", it.about);
        it.featured = skin.optBoolean("featured");
        it.cover = skin.isNull("cover") ? "" : skin.optString("cover", "");
        // Price order: a paid skin shows priceLabel (default Paid), otherwise a built-in one shows
        // Included, else Free.
        it.price = skin.optBoolean("paid") ? skin.optString("priceLabel", "Paid") : builtIn ? "Included" : "Free";
        it.was = skin.optString("wasLabel", "");
        // With an author the line is "by " plus the author, a bullet, then SampleLibrary.mb of the
        // size; with no author only the size remains. Built-in skins show just Built in.
        it.meta = builtIn ? "Built in"
                : (skin.optString("author").isEmpty() ? "" : "by " + skin.optString("author") + "  •  ")
                + SampleLibrary.mb(skin.optLong("size"));
        // A skin this store downloaded takes over the separate local card of the same skin
        if (!builtIn) {
            // store.skin.<id> maps this store id to the local skin id act() saved after a
            // download; a local skin DjSkin won't allow deleting is not taken as that download.
            it.skinId = Prefs.get(this, "store.skin." + id, null);
            if (it.skinId != null && !DjSkin.deletable(this, it.skinId)) it.skinId = null;
            // The separate local card keyed by that local skin id is dropped, so the downloaded
            // skin shows once, under the store card.
            Item dup = it.skinId != null ? items.remove("skin:" + it.skinId) : null;
            if (dup != null) order.remove(dup);
        }
    }

    /**
     * Merges one store pack into a card keyed "pack:" plus its raw id, picking its shelf from its
     * name, genre and pads.
     */
    private void addPack(JSONObject pack) {
        String id = pack.optString("id");
        Item it = item("pack:" + id);
        JSONArray pads = pack.optJSONArray("pads");
        int n = pads == null ? 0 : pads.length(), loopPads = 0;
        // Counts the pads whose mode is 1; that count decides between the loop and sampler shelves
        // below.
        for (int i = 0; i < n; i++) if (pads.optJSONObject(i) != null && pads.optJSONObject(i).optInt("mode") == 1) loopPads++;
        String feel = (pack.optString("name") + " " + pack.optString("genre")).toLowerCase(Locale.US);
        // FX wins whenever the name or genre holds a whole word fx, effect(s), riser(s) or
        // sweep(s), whatever the pads. Otherwise a pack needs more than half its pads in mode 1
        // for LOOPS: 5 of 8 gives 10 > 8, so LOOPS, while 4 of 8 gives 8 > 8, false, so SAMPLERS.
        // A pack with no pads lands on SAMPLERS.
        it.shelf = feel.matches(".*\\b(fx|effects?|risers?|sweeps?)\\b.*") ? FX
                : loopPads * 2 > n ? LOOPS : SAMPLERS;
        it.pack = pack;
        it.name = pack.optString("name", id);
        // A default pack counts as featured too, so it can lead its shelf as the hero.
        it.featured = pack.optBoolean("featured") || pack.optBoolean("default");
        it.cover = pack.isNull("cover") ? "" : pack.optString("cover", "");
        it.price = pack.optBoolean("paid") ? pack.optString("priceLabel", "Paid") : "Free";
        it.was = pack.optString("wasLabel", "");
        String desc = pack.optString("description");
        // The description if there is one, else a By-author line, else empty; empty hides the
        // about text in both the hero and the row.
        it.about = !desc.isEmpty() ? desc : pack.optString("author").isEmpty() ? "" : "By " + pack.optString("author");
        // Sound count, download size, then downloads
        long bytes = pack.optLong(pack.optLong("zipSize", 0) > 0 ? "zipSize" : "size");
        StringBuilder meta = new StringBuilder().append(n).append(n == 1 ? " sound" : " sounds")
                .append("  •  ").append(SampleLibrary.mb(bytes));
        int downloads = pack.optInt("downloads");
        // Downloads appear only when positive, grouped with US separators: 12345 gives "12,345
        // downloads", and 1 gives "1 download".
        if (downloads > 0) meta.append("  •  ").append(String.format(Locale.US, "%,d", downloads))
                .append(downloads == 1 ? " download" : " downloads");
        it.meta = meta.toString();
    }

    /**
     * Runs the card's single action. A percent of 0 or more means a download is running, so taps
     * are ignored. Skins branch to buy, use, download or update; packs branch to use, buy or
     * install, with progress written to it.percent and shown through paintAction.
     */
    private void act(Item it) {
        int p = it.percent;
        if (p >= 0) return;                               // a download is already drawing this one

        if (it.shelf == SKINS) {
            // An outdated skin counts as an update even while it is worn, so the in-use check
            // below doesn't block it.
            boolean update = it.skinId != null && skinOutdated(it);
            if (update || !skinInUse(it)) {               // the look already wearing the phone is not an action
                // Buying is offered only for a fresh get, never when the tap is an update.
                if (!update && skinForSale(it)) {
                    SamplePackActivity.buyPack(this, it.pack);
                    return;
                }
                String old = it.skinId;                   // an update replaces the old file
                if (old != null && !update) { wear(it); return; } // already have it: Use downloads nothing
                // Read before the download so the callback knows whether to wear the new file
                // after an update.
                boolean wasInUse = skinInUse(it);
                // Setting 0 disables the button and shows 0% until the progress callback raises
                // it.
                it.percent = 0;
                paintAction(it);
                // The first callback reports progress; the second gets the installed local skin id
                // or an error.
                SampleLibrary.installSkin(this, it.pack, (percent, message) -> StoreActivity.this.onSkinProgress(it, percent, message), (skinId, err) -> {
                    // Back to idle before anything else, so the button works again after both
                    // success and failure.
                    it.percent = -1;
                    if (err != null) { App.toast(StoreActivity.this, "Couldn't download " + it.name + ": " + err); paintAction(it); return; }
                    String storeId = SampleLibrary.safe(it.pack.optString("id"));
                    // These two prefs let addOnlineSkin link the store card to this file and let
                    // skinOutdated compare versions on later opens; the version defaults to 1,
                    // like the store's.
                    Prefs.put(StoreActivity.this, "store.skin." + storeId, skinId);
                    Prefs.putInt(StoreActivity.this, "store.skinv." + storeId, it.pack.optInt("version", 1));
                    if (it.pack.optBoolean("paid")) StoreSync.markBought(StoreActivity.this, "skin", storeId);
                    if (old != null && !old.equals(skinId)) DjSkin.delete(StoreActivity.this, old); // now that the new one is safely in place
                    it.skinId = skinId;
                    // A first download, or an update of the worn skin, is worn at once, which
                    // recreates the screen; an update of some other skin only toasts and redraws.
                    if (!update || wasInUse) { wear(it); return; }
                    App.toast(StoreActivity.this, it.name + " updated");
                    fill();
                });
            }
            // Skins never fall through to the pack path below.
            return;
        }

        JSONObject pack = it.pack;
        // Already installed at the store's version or newer: load it onto the decks instead of
        // downloading. A pack that was never installed has an installedVersion below 0, as
        // hasUpdate and onPhone also assume.
        if (SampleLibrary.installedVersion(this, pack.optString("id")) >= pack.optInt("version", 1)) { usePack(it); return; }
        // owned defaults to true, so a pack without the flag downloads directly.
        if (!pack.optBoolean("owned", true)) { SamplePackActivity.buyPack(this, pack); return; }
        it.percent = 0;
        paintAction(it);
        // Install and load are one user action
        StoreProgressListener listener = new StoreProgressListener(this, it, 0);
        // The same listener object receives both the progress and the finished result.
        SampleLibrary.install(this, pack, listener, listener);
    }

    /** The action button on a card; its label follows the item's state. */
    private TextView action(Item it) {
        // it.button is set before paintAction so the first paint labels this view; later progress
        // calls repaint it through the same field.
        TextView b = actionFace("");
        it.button = b;
        paintAction(it);
        b.setOnClickListener(v -> {
            act(it);
        });
        return b;
    }

    /**
     * A plain face with fixed text, also used for the retry button, which nothing repaints later.
     */
    private TextView actionFace(String t) {
        TextView b = ui.text(t, 14, ON_BRONZE, true);
        b.setGravity(Gravity.CENTER);
        b.setMaxLines(1);
        b.setBackground(ui.ripple(bronze(), true));
        return b;
    }

    /**
     * Makes a new drawable on each call: the top stop is BRONZE mixed 0.14 with white through
     * DjViews.mix, the bottom is BRONZE_DARK, with 9-unit corners.
     */
    private GradientDrawable bronze() {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { DjViews.mix(BRONZE, 0xFFFFFFFF, 0.14f), BRONZE_DARK });
        gd.setCornerRadius(ui.px(9));
        return gd;
    }

    /**
     * Builds the whole view tree from scratch and calls setContentView, so onConfigurationChanged
     * can call it again. It replaces chips, content, columns, shelfScroll and mineIcon, which
     * later code reads, and ends with fill to populate the new tree.
     */
    private void build() {
        boolean land = land();
        LinearLayout root = ui.col();
        root.setBackgroundColor(HEAD);
        Immersive.pad(root);

        FrameLayout top = new FrameLayout(this);
        top.addView(iconBtn(R.drawable.ic_back, 0xFFFFFFFF, "Back", v -> finish()),
                new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView brand = ui.text("DJ STUDIO", land ? 18 : 20, 0xFFFFFFFF, true);
        brand.setLetterSpacing(0.04f);
        top.addView(brand, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout mineBtn = iconBtn(R.drawable.ic_check, 0xFFFFFFFF, "Show what's on this phone",
                v -> { mineOnly = !mineOnly; paintMine(); fill(); });
        // iconBtn adds the ImageView as its only child, so index 0 is the icon paintMine tints.
        mineIcon = (ImageView) mineBtn.getChildAt(0);
        top.addView(mineBtn, new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.END | Gravity.CENTER_VERTICAL));
        top.setPadding(ui.px(8), ui.px(4), ui.px(8), 0);
        root.addView(top, Ui.fillW());

        // The search field is built once: portrait puts it above the chips, landscape beside them
        View box = searchBox();
        LinearLayout underBar = ui.col();
        underBar.setPadding(ui.px(18), ui.px(land ? 0 : 6), ui.px(18), ui.px(10));
        if (!land) underBar.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(44)));
        LinearLayout shelfBar = ui.row();
        chips = new TextView[SHELVES.length];
        for (int i = 0; i < SHELVES.length; i++) {
            final int shelfIndex = i;
            TextView c = ui.text(SHELVES[i], 14, INK, false);
            c.setGravity(Gravity.CENTER);
            c.setMaxLines(1);
            c.setOnClickListener(new RowClick(this, shelfIndex, 1));
            chips[i] = c;
            // Landscape gives each chip a fixed 92 by 34 size; portrait shares the width equally
            // through weight 1. Every chip after the first gets a 7-unit left gap.
            shelfBar.addView(c, ui.margins(land
                    ? new LinearLayout.LayoutParams(ui.px(92), ui.px(34))
                    : new LinearLayout.LayoutParams(0, ui.px(36), 1), i == 0 ? 0 : 7, 0, 0, 0));
        }
        if (land) {
            LinearLayout side = ui.row();
            side.setGravity(Gravity.CENTER_VERTICAL);
            side.addView(shelfBar, Ui.wrap());
            side.addView(box, ui.margins(new LinearLayout.LayoutParams(0, ui.px(38), 1), 14, 0, 0, 0));
            underBar.addView(side, Ui.fillW());
        } else {
            underBar.addView(shelfBar, ui.margins(Ui.fillW(), 0, 12, 0, 0));
        }
        root.addView(underBar, Ui.fillW());

        // The single-column view; fill hides it when the landscape split is in use.
        shelfScroll = new ScrollView(this);
        shelfScroll.setVerticalScrollBarEnabled(false);
        shelfScroll.setBackgroundColor(CREAM);
        content = ui.col();
        content.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(18));
        shelfScroll.addView(content);
        root.addView(shelfScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Landscape puts the hero beside its list
        columns = ui.row();
        // Starts hidden; fill shows it only for a landscape shelf that has a hero.
        columns.setVisibility(View.GONE);
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        Immersive.apply(this);
        // The chip and mine states are painted before fill, since the new views start unpainted.
        paintChips();
        paintMine();
        fill();
    }

    /** One scrolling side of the two column split. */
    private LinearLayout column() {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = ui.col();
        col.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(18));
        scroll.addView(col);
        columns.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return col;
    }

    /** An icon button: the tinted icon centred in a tappable frame. */
    private android.widget.FrameLayout iconBtn(int res, int color, String desc, View.OnClickListener tap) {
        android.widget.FrameLayout btn = new android.widget.FrameLayout(this);
        btn.setBackground(ui.ripple(null, true));
        btn.setContentDescription(desc);
        btn.setOnClickListener(tap);
        ImageView i = new ImageView(this);
        i.setImageResource(res);
        i.setColorFilter(color);
        btn.addView(i, new android.widget.FrameLayout.LayoutParams(ui.px(26), ui.px(26), Gravity.CENTER));
        return btn;
    }

    /**
     * Asks before deleting a skin. A paid skin the account owns gets wording that it can be
     * downloaded again; Delete is wired through DialogClickRouter, and Cancel only closes.
     */
    private void confirmDelete(Item it) {
        boolean bought = it.pack != null && it.pack.optBoolean("paid") && it.pack.optBoolean("owned");
        new SwDialog(this).setTitle("Delete " + it.name + "?")
                .setMessage(bought ? "You bought this skin, so you can download it again from the store."
                        : "It will be removed from this phone.")
                .setPositiveButton("Delete", new DialogClickRouter(this, it, 2))
                .setNegativeButton("Cancel", null).show();
    }

    /** Only skins that can be removed from this phone get a delete button. */
    private boolean deletable(Item it) {
        // Also requires DjSkin.deletable, so skins it refuses get no trash button.
        return it.shelf == SKINS && it.skinId != null
                && DjSkin.deletable(this, it.skinId);
    }

    private View deleteBtn(Item it, int color) {
        return iconBtn(R.drawable.ic_trash, color, "Delete " + it.name,
                v -> confirmDelete(it));
    }

    /**
     * Message precedence is loading, then the phone filter, then a search, then a stored problem,
     * then plain emptiness. Example: while loading with a search typed, only the loading text
     * shows.
     */
    private void empty() {
        String message = loading ? "Loading the store…"
                : mineOnly ? "Nothing from this shelf is on your phone yet."
                : !query.trim().isEmpty() ? "Nothing here matches “" + query.trim() + "”."
                : problem != null ? problem : "Nothing on this shelf yet.";
        TextView m = ui.text(message, 15, SUB, false);
        m.setGravity(Gravity.CENTER);
        content.addView(m, ui.margins(Ui.fillW(), 0, 40, 0, 12));
        // Retry appears only once loading is done and a problem was recorded; tapping it restarts
        // load.
        if (loading || problem == null) return;
        TextView retry = actionFace("Try again");
        retry.setOnClickListener(v -> load());
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        row.addView(retry, Ui.lp(ui.px(130), ui.px(40)));
        content.addView(row, Ui.fillW());
    }

    /**
     * Redraws the current shelf from the items and the filters. It returns at once before build,
     * since content is still null then, and each call throws away every card view and rebuilds
     * them.
     */
    private void fill() {
        if (content == null) return;
        content.removeAllViews();
        columns.removeAllViews();
        columns.setVisibility(View.GONE);
        shelfScroll.setVisibility(View.VISIBLE);
        // recycled rows/heroes carry the previous holder; forget them before rebuilding
        for (Item it : order) it.button = null;
        List<Item> shown = shown();
        // Offers still show above the empty message.
        if (shown.isEmpty()) { addOffers(content); empty(); return; }
        // While browsing, the first featured item (or else the first item) leads as the hero; a search
        // or the phone filter lists plain rows only.
        Item hero = null;
        if (query.trim().isEmpty() && !mineOnly) {
            for (Item i : shown) if (i.featured) { hero = i; break; }
            if (hero == null) hero = shown.get(0);
        }

        List<View> list = new ArrayList<>();
        for (Item i : shown) if (i != hero) list.add(row(i));
        View heroView = hero != null ? hero(hero) : null;
        TextView featured = ui.text("Featured", 21, INK, true);
        // Landscape splits only when there is a hero; a search or the phone filter keeps even a
        // landscape screen in one column.
        boolean side = land() && heroView != null;
        shelfScroll.setVisibility(side ? View.GONE : View.VISIBLE);
        columns.setVisibility(side ? View.VISIBLE : View.GONE);
        if (side) {
            // Offers and the hero in one column, the rest of the shelf scrolling beside it
            LinearLayout top = column();
            LinearLayout bottom = column();
            addOffers(top);
            top.addView(featured);
            // The hero is 218 units tall in the split and 196 in the single column.
            top.addView(heroView, ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(218)), 0, 8, 0, 0));
            for (View v : list) bottom.addView(v, ui.margins(Ui.fillW(), 0, 0, 0, 8));
            // The single-column path below is skipped.
            return;
        }
        addOffers(content);
        if (heroView != null) {
            content.addView(featured);
            content.addView(heroView, ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(196)), 0, 8, 0, 14));
        }
        for (View v : list) content.addView(v, ui.margins(Ui.fillW(), 0, 0, 0, 10));
    }

    /** Drops store cards the server no longer lists, then puts back the local skins they covered. */
    private void forgetUnlisted(Set<String> listed) {
        for (Item it : new ArrayList<>(order)) {
            // Only idle store cards (pack set) missing from listed go; a card mid-download stays
            // even if the server no longer lists it. The loop walks a copy because order changes
            // inside it.
            if (it.pack != null && it.percent < 0 && !listed.contains(it.key)) {
                items.remove(it.key);
                order.remove(it);
            }
        }
        // Re-adds the local skins that addBuiltInSkins had skipped while a now-removed store card
        // held them.
        addBuiltInSkins();
    }

    /** The hero panel: a picture (cover, real preview, or built-in art) with the wording laid over it. */
    private View hero(Item it) {
        FrameLayout holder = new FrameLayout(this);
        holder.setBackground(ui.round(ART_BG, 14, 0));  // clips the art to the rounded corners
        holder.setClipToOutline(true);
        View pic = picture(it);
        // Drawn Art sits 170 units wide against the end edge; a bitmap or cover fills the whole
        // panel.
        holder.addView(pic, pic instanceof Art
                ? new FrameLayout.LayoutParams(ui.px(170), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(this);            // dark-to-clear so the words read over any picture
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xF01F1D1C, 0xB01F1D1C, 0x101F1D1C }));
        holder.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = ui.col();
        col.setPadding(ui.px(16), ui.px(14), ui.px(16), ui.px(14));
        col.setGravity(Gravity.CENTER_VERTICAL);
        // Long titles clamp to two lines over the art
        col.addView(ui.ellipsize(ui.text(it.name, 22, 0xFFFFFFFF, true), 2), Ui.fillW());
        if (!it.about.isEmpty()) {
            col.addView(ui.ellipsize(ui.text(it.about, 13, 0xFFE8E2DA, false), 2),
                    ui.margins(Ui.fillW(), 0, 6, 80, 0));
        }
        col.addView(ui.ellipsize(ui.text(SHELVES[it.shelf] + "  •  " + metaLine(it), 12, 0xFFD5CEC5, false), 1),
                ui.margins(Ui.fillW(), 0, 6, 0, 10));
        // Set before action(), whose paintAction reads it to give an in-use button white text over
        // the dark panel.
        it.onHero = true;
        col.addView(action(it), new LinearLayout.LayoutParams(ui.px(132), ui.px(38)));
        holder.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (deletable(it)) holder.addView(deleteBtn(it, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(ui.px(40), ui.px(40), Gravity.END | Gravity.TOP));
        return holder;
    }

    /** Keys carry a "pack:" or "skin:" prefix, so a pack and a skin with the same id never collide. */
    private Item item(String key) {
        Item it = items.get(key);
        if (it == null) {
            it = new Item();
            it.key = key;
            items.put(key, it);
            order.add(it);
        }
        return it;
    }

    /** Whether a store card already holds this skin. */
    private boolean isStoreSkin(String skinId) {
        // Only store cards count, since pack must be set; a null skinId never matches.
        for (Item i : order) if (i.pack != null && skinId.equals(i.skinId)) return true;
        return false;
    }

    /** Whether either deck has this sampler pack loaded. */
    private boolean packInUse(int index) {
        // A negative index, meaning a pack never registered, is never in use.
        return index >= 0 && (DjSampler.pack(0) == index || DjSampler.pack(1) == index);
    }

    /**
     * Relabels the card's button from the item's state when it is on screen. A running download
     * shows its percent and disables the button.
     */
    private void paintAction(Item it) {
        TextView b = it.button;
        if (b == null) return;
        String text;
        boolean inuse;
        if (it.percent >= 0) { text = it.percent + "%"; inuse = false; }
        else if (it.shelf == SKINS) {
            // Skin states, in order: update, in use, for sale, then use or download
            if (it.skinId != null && skinOutdated(it)) { text = "Update"; inuse = false; }
            else if (skinInUse(it)) { text = "In use"; inuse = true; }
            else if (skinForSale(it)) { text = "Buy"; inuse = false; }
            else { text = it.skinId != null ? "Use" : "Download"; inuse = false; }
        }
        else {
            String id = it.pack.optString("id");
            // Pack example with store version 3: have -1 gives Download, have 2 gives Update (or
            // Buy when owned is false), and have 3 gives a Use label.
            int have = SampleLibrary.installedVersion(this, id), ver = it.pack.optInt("version", 1);
            int index = SampleLibrary.packIndex(id);
            if (have < ver) {
                if (!it.pack.optBoolean("owned", true)) { text = "Buy"; inuse = false; }
                else { text = have >= 0 ? "Update" : "Download"; inuse = false; }
            } else if (packInUse(index) && deck < 0) { text = "In use"; inuse = true; }
            else { text = deck == 0 ? "Use on A" : deck == 1 ? "Use on B" : "Use"; inuse = false; }
        }
        b.setText(text);
        b.setEnabled(it.percent < 0);
        // In-use buttons are outlined, not filled, so their text is white on the hero and INK on a
        // row; filled buttons use ON_BRONZE.
        b.setTextColor(!inuse ? ON_BRONZE : it.onHero ? 0xFFFFFFFF : INK);
        b.setBackground(inuse ? ui.round(0, 9, BRONZE) : ui.ripple(bronze(), true));
    }

    /** The chosen chip is filled bronze; the others are outlined. */
    private void paintChips() {
        for (int i = 0; i < chips.length; i++) {
            boolean on = i == shelf;
            chips[i].setTextColor(on ? 0xFFFFFFFF : INK);
            // A 999 radius gives fully rounded ends at any chip size.
            chips[i].setBackground(ui.ripple(ui.round(on ? BRONZE : CREAM, 999, on ? BRONZE_DARK : RULE), true));
        }
    }

    private void paintMine() {
        mineIcon.setColorFilter(mineOnly ? 0xFFE3B287 : 0xFFFFFFFF);
    }

    /** Whether this skin is the one the deck is wearing. */
    private boolean skinInUse(Item it) {
        // Compared with DjSkin's current id on every call, so it follows a skin switch made
        // elsewhere.
        return it.skinId != null && it.skinId.equals(DjSkin.currentId(this));
    }

    /** A purchase is only worth buying when the bytes are not already here. */
    private boolean skinForSale(Item it) {
        // For sale means paid, not owned, and either not on the phone or a built-in entry, which
        // has a local skinId whether it was bought or not.
        return it.pack != null && it.pack.optBoolean("paid") && !it.pack.optBoolean("owned")
                && (it.skinId == null || it.pack.optBoolean("builtin"));
    }

    /** True when the stored version of a downloaded store skin is older than the store's. */
    private boolean skinOutdated(Item it) {
        // A store entry with no file, or a null one, never needs an update.
        if (it.pack == null || it.pack.isNull("file")) return false;
        String sid = SampleLibrary.safe(it.pack.optString("id"));
        // Built-in skins are never outdated. A version never recorded reads 0, so a downloaded
        // store skin without store.skinv is older than the store's default of 1.
        return !DjSkin.isBuiltIn(this, sid)
                && Prefs.getInt(this, "store.skinv." + sid, 0) < it.pack.optInt("version", 1);
    }

    /**
     * Negative progress is raised to 0 so the button stays in its disabled percent state; only the
     * finish callback sets -1.
     */
    private void onSkinProgress(Item it, int p2, String message) {
        it.percent = Math.max(0, p2);
        paintAction(it);
    }

    /**
     * Same handling as onSkinProgress, used for pack installs.
     */
    private void onActionProgress(Item it, int p2, String message) {
        it.percent = Math.max(0, p2);
        paintAction(it);
    }

    /** Loads a sampler pack on the target deck, or on both decks when none was given. */
    private void usePack(Item it) {
        // A pack not registered with SampleLibrary has a negative index, and nothing is loaded or
        // redrawn.
        int index = SampleLibrary.packIndex(it.pack.optString("id"));
        if (index < 0) return;
        if (deck >= 0) DjSampler.setPack(this, deck, index);
        else DjSampler.setPack(this, index);
        // Example: deck 1 gives "loaded on deck B", and -1 gives "both decks".
        App.toast(this, it.name + " loaded on " + (deck == 0 ? "deck A" : deck == 1 ? "deck B" : "both decks"));
        fill();
    }

    /** Switches the deck to this skin and rebuilds the screen in its colours. */
    private void wear(Item it) {
        DjSkin.use(this, it.skinId);
        App.toast(this, it.name + " is now your DJ skin");
        // recreate reruns onCreate, which reads the new theme into the colour fields.
        recreate();
    }

    /** The picture on a card: a skin's rendered preview when it has no cover, else the cover, else the
     *  shelf's drawn art. */
    private View picture(Item it) {
        // A skin with no cover uses its rendered preview when DjSkin can make one; otherwise it
        // falls through to the cover or the drawn art.
        if (it.shelf == SKINS && it.cover.isEmpty() && it.skinId != null) {
            Bitmap p = DjSkin.preview(this, it.skinId);
            if (p != null) {
                android.widget.ImageView iv = new android.widget.ImageView(this);
                iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(p);
                return iv;
            }
        }
        if (!it.cover.isEmpty()) {
            android.widget.ImageView iv = new android.widget.ImageView(this);
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            // The cover path is resolved against the sample library API before the image loads.
            AppConfig.image(iv, SampleLibrary.api(this).abs(it.cover));
            return iv;
        }
        // The art follows the shelf: a disc for skins, a wave for loops, a knob for FX, and pads
        // for samplers.
        return new Art(this, it.shelf == SKINS ? Art.DISC : it.shelf == LOOPS ? Art.WAVE : it.shelf == FX ? Art.KNOB : Art.PADS);
    }

    /**
     * A list card: 82-unit art, a name, about and meta column that takes the spare width, and a
     * price column with the old price struck through, the price, an optional trash button and the
     * action.
     */
    private View row(Item it) {
        LinearLayout r = ui.row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(ui.px(8), ui.px(8), ui.px(10), ui.px(8));
        r.setBackground(ui.round(CARD, 11, RULE));

        FrameLayout art = new FrameLayout(this);
        art.setBackground(ui.round(ART_BG, 9, 0));
        art.setClipToOutline(true);
        art.addView(picture(it), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        r.addView(art, Ui.lp(ui.px(82), ui.px(82)));

        LinearLayout info = ui.col();
        info.addView(ui.ellipsize(ui.text(it.name, 16, INK, true), 1), Ui.fillW());
        if (!it.about.isEmpty()) {
            TextView about = ui.ellipsize(ui.text(it.about, 12.5f, SUB, false), 2);
            info.addView(about, ui.margins(Ui.fillW(), 0, 2, 0, 0));
        }
        TextView meta = ui.ellipsize(ui.text(metaLine(it), 12, SUB, false), 1);
        info.addView(meta, ui.margins(Ui.fillW(), 0, 4, 0, 0));
        r.addView(info, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 10, 0, 8, 0));

        LinearLayout buy = ui.col();
        buy.setGravity(Gravity.END);
        // Cleared before action() so an in-use button on a row uses INK rather than the hero's
        // white.
        it.onHero = false;
        if (!it.was.isEmpty()) {
            TextView was = ui.text(it.was, 12, SUB, false);
            was.setPaintFlags(was.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            buy.addView(was);
        }
        LinearLayout priceRow = ui.row();
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        // Themed screens use the accent for the price; the default theme uses the darker bronze.
        priceRow.addView(ui.text(it.price, 15, DjSkin.theme(this) != null ? BRONZE : BRONZE_DARK, true));
        if (deletable(it)) priceRow.addView(deleteBtn(it, SUB),
                ui.margins(Ui.lp(ui.px(32), ui.px(32)), 6, 0, 0, 0));
        buy.addView(priceRow);
        TextView b = action(it);
        buy.addView(b, ui.margins(Ui.lp(ui.px(92), ui.px(34)), 0, 8, 0, 0));
        r.addView(buy, Ui.wrap());
        return r;
    }

    /** The search field; every edit refilters the shelf. */
    private View searchBox() {
        LinearLayout box = ui.row();
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(ui.px(14), 0, ui.px(10), 0);
        // Themed screens get a CARD fill with a RULE outline; the default gets a lighter fill and
        // no outline.
        box.setBackground(ui.round(DjSkin.theme(this) != null ? CARD : 0xFFF8F4EE, 11,
                DjSkin.theme(this) != null ? RULE : 0));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_search);
        icon.setColorFilter(SUB);
        box.addView(icon, Ui.lp(ui.px(22), ui.px(22)));
        EditText field = new EditText(this);
        field.setBackground(null);
        field.setHint("Search sound packs…");
        RecentSearches.inline(field);
        field.setHintTextColor(SUB);
        field.setTextColor(INK);
        field.setTextSize(15);
        field.setSingleLine(true);
        field.setPadding(ui.px(10), 0, 0, 0);
        // Restoring query before the watcher is attached keeps the text across rebuilds without
        // firing an extra fill.
        field.setText(query);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Stores the raw text; shown and empty trim it, so leading or trailing spaces
                // don't change the results.
                query = s.toString();
                fill();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        box.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return box;
    }

    /** The items on the current shelf that pass the filters, those with an update first. */
    private List<Item> shown() {
        // The query is trimmed and lower-cased with US rules, and name, about and meta are matched
        // as one string, so searching "built in" finds the bundled skins through their meta.
        String q = query.trim().toLowerCase(Locale.US);
        List<Item> list = new ArrayList<>();
        for (Item it : order) {
            if (it.shelf != shelf) continue;
            if (mineOnly && !onPhone(it)) continue;
            if (!q.isEmpty() && !(it.name + " " + it.about + " " + it.meta).toLowerCase(Locale.US).contains(q)) continue;
            list.add(it);
        }
        // Collections.sort is stable, so items with an update come first and each group keeps its
        // order from the order list.
        Collections.sort(list, (a, b) -> Boolean.compare(hasUpdate(b), hasUpdate(a)));
        return list;
    }

    /** An offer banner: the server's image under a dark scrim, or the bronze fill alone. */
    private View offerCard(JSONObject o, long now) {
        FrameLayout card = new FrameLayout(this);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { BRONZE_DARK, BRONZE });
        fill.setCornerRadius(ui.px(14));
        card.setBackground(fill);
        card.setClipToOutline(true);
        String image = o.isNull("image") ? "" : o.optString("image", "");
        if (!image.isEmpty()) {
            ImageView pic = new ImageView(this);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            AppConfig.image(pic, image);
            card.addView(pic, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A dark scrim keeps the words readable over any image.
            View scrim = new View(this);
            scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { 0xE6000000, 0x66000000 }));
            card.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Text is ON_BRONZE on the plain fill and white over the scrim.
        int ink = image.isEmpty() ? ON_BRONZE : 0xFFFFFFFF;
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(8));
        String badge = o.optString("badge");
        // With no badge text, a positive discount makes one: 25 gives "25% OFF".
        if (badge.isEmpty() && o.optInt("discount") > 0) badge = o.optInt("discount") + "% OFF";
        if (!badge.isEmpty()) {
            TextView b = ui.text(badge, 10.5f, ink, true);
            b.setLetterSpacing(0.08f);
            col.addView(b);
        }
        col.addView(ui.ellipsize(ui.text(o.optString("title"), 19, ink, true), 1), Ui.fillW());
        StringBuilder line = new StringBuilder(o.optString("message"));
        if (o.has("endsAt") && !o.isNull("endsAt")) {
            // Whole hours left, rounded down, at least 1: 30 h gives 30 hours, 47.9 h gives 47
            // hours, 50 h gives 2 days (50 / 24 rounded down), and under an hour gives 1 hour.
            long h = Math.max(1, (o.optLong("endsAt") - now) / 3_600_000L);
            if (line.length() > 0) line.append("  •  ");
            line.append("Ends in ").append(h < 48 ? h + (h == 1 ? " hour" : " hours") : (h / 24) + " days");
        }
        if (line.length() > 0) col.addView(ui.ellipsize(ui.text(line.toString(), 13, ink, false), 2), Ui.fillW());
        card.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String link = o.optString("link");
        // Only a card with a link gets a ripple and a tap handler.
        if (!link.isEmpty()) {
            card.setForeground(ui.ripple(null, true));
            card.setOnClickListener(v -> onOfferOpened(link, v));
        }
        return card;
    }

    /**
     * Opens the link in a browsable activity; any failure to start one, such as no app handling
     * the URL, ends in a toast instead of a crash.
     */
    private void onOfferOpened(String url, View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            App.toast(this, "Couldn't open the browser");
        }
    }

    private String metaLine(Item it) {
        // An item with an update gets "Update available" and a bullet in front of its usual meta.
        if (hasUpdate(it)) return "Update available  •  " + it.meta;
        return it.meta;
    }

    private boolean hasUpdate(Item it) {
        // A skin needs a local copy and an older recorded version than the store's.
        if (it.shelf == SKINS) return it.skinId != null && skinOutdated(it);
        int have = SampleLibrary.installedVersion(this, it.pack.optString("id"));
        // Only an installed, older, owned pack counts; a pack not on the phone shows Download, not
        // Update.
        return have >= 0 && have < it.pack.optInt("version", 1) && it.pack.optBoolean("owned", true);
    }

    private boolean land() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Lists built-in skins at once, then fetches packs and store skins; the shelf is redrawn when both
     *  lists are in, and unlisted cards are dropped only if both arrived. */
    private void load() {
        // Local skins appear and the loading message shows before any network answer arrives.
        loading = true;
        problem = null;
        addBuiltInSkins();
        fill();
        // StoreSync.check is handed load as its callback, so it can start another full load.
        StoreSync.check(this, this::load);
        // One-element arrays let the callback objects share and change these values; pending
        // starts at 2, one per list request below.
        int[] pending = { 2 };
        // Stays true only if neither list fails; a failure skips forgetUnlisted, so a partial
        // answer never drops cards.
        boolean[] complete = { true };
        // Collects the key of every card either list returned.
        HashSet<String> listed = new HashSet<>();
        LoadTracker done = new LoadTracker(this, pending, complete, listed);
        SampleLibrary.list(this, new StoreDoneCallback(this, complete, listed, done, 0));
        AppConfig.refresh(this, this::fill);
        SampleLibrary.listSkins(this, new StoreDoneCallback(this, complete, listed, done, 1));
    }

    /** Whether the item is on this phone. */
    private boolean onPhone(Item it) {
        // A skin counts as on the phone when a local skinId is attached, a pack when any version
        // is installed.
        return it.shelf == SKINS ? it.skinId != null : SampleLibrary.installedVersion(this, it.pack.optString("id")) >= 0;
    }

    /**
     * Starts the store on a given shelf; deck -1 targets both decks, and onCreate clamps the
     * shelf.
     */
    public static void open(android.content.Context c, int shelf, int deck) {
        c.startActivity(new Intent(c, StoreActivity.class)
                .putExtra("shelf", shelf).putExtra("deck", deck));
    }

    // Static relays for the dispatcher classes (StoreClickListener, StoreItemClickListener,
    // StoreProgressListener, StoreRunnable, StoreDoneCallback, LoadTracker, SortDispatch, RowClick,
    // DialogClickRouter and ArgClickListener).

    static void onMineToggled(StoreActivity a, View v) { a.mineOnly = !a.mineOnly; a.paintMine(); a.fill(); }

    static void onRetryClicked(StoreActivity a, View v) { a.load(); }

    static void onBackClicked(StoreActivity a, View v) { a.finish(); }

    static void onActionClicked(StoreActivity a, Item it, View v) { a.act(it); }

    static void onDeleteClicked(StoreActivity a, Item it, View v) { a.confirmDelete(it); }

    static void onActionProgress(StoreActivity a, Item it, int percent, String message) { a.onActionProgress(it, percent, message); }

    static void onSkinProgress(StoreActivity a, Item it, int percent, String message) { a.onSkinProgress(it, percent, message); }

    /** A pack install finished: load it, or show why it failed. */
    static void onPackInstalled(StoreActivity a, Item it, Integer index, String err) {
        // Percent goes back to -1 first so the button works again whatever the outcome.
        it.percent = -1;
        if (err != null) { App.toast(a, "Couldn't download " + it.name + ": " + err); a.paintAction(it); return; }
        // usePack calls fill itself unless the pack has no index; the fill after it covers that
        // case.
        a.usePack(it);
        a.fill();
    }

    static void reload(StoreActivity a) { a.load(); }

    static void fillShelf(StoreActivity a) { a.fill(); }

    /**
     * Same order as the sort in shown: items with an update come first.
     */
    static int compareItems(StoreActivity a, Item x, Item y) { return Boolean.compare(a.hasUpdate(y), a.hasUpdate(x)); }

    static void onShelfSelected(StoreActivity a, int shelfIndex, View v) {
        a.shelf = shelfIndex;
        a.paintChips();
        a.fill();
        // Back to the top so the new shelf starts at its first card.
        a.shelfScroll.scrollTo(0, 0);
    }

    static void onOfferOpened(StoreActivity a, String url, View v) { a.onOfferOpened(url, v); }

    static void onDeleteConfirmed(StoreActivity a, Item it, DialogInterface d, int w) {
        // Checked before the delete, whose result decides between recreating the screen and a
        // plain redraw.
        boolean wasInUse = a.skinInUse(it);
        DjSkin.delete(a, it.skinId);
        App.toast(a, it.name + " deleted");
        if (wasInUse) { a.recreate(); return; } // the deck was wearing it: rebuild with the new theme
        if (it.pack != null) it.skinId = null; // the store card goes back to "Download"
        else { a.items.remove(it.key); a.order.remove(it); }
        a.fill();
    }

    /**
     * Both list callbacks run this once, and only the second arrival redraws. The pending count
     * starts at 2, one per request, so a single answer never clears the loading message.
     */
    static void onLoadStep(StoreActivity a, int[] pending, boolean[] complete, HashSet listed) {
        // Decrements first; the isDestroyed check skips UI work if the screen closed while the
        // lists were out.
        if (--pending[0] <= 0 && !a.isDestroyed()) {
            a.loading = false;
            // Cards are pruned only when both lists succeeded.
            if (complete[0]) a.forgetUnlisted(listed);
            a.fill();
        }
    }

    @SuppressWarnings("unchecked")
    static void onPacksLoaded(StoreActivity a, boolean[] complete, HashSet listed, LoadTracker done, JSONArray packs, String error) {
        // An answer arriving after the activity is destroyed is ignored and doesn't count down.
        if (a.isDestroyed()) return;
        if (packs == null) {
            // A failed pack list records its error for empty(); a failed skin list below only
            // clears complete.
            a.problem = error;
            complete[0] = false;
        } else {
            for (int i = 0; i < packs.length(); i++) {
                if (packs.optJSONObject(i) != null) {
                    a.addPack(packs.optJSONObject(i));
                    // Pack keys use the raw id, as addPack does; skin keys below go through
                    // SampleLibrary.safe, as addOnlineSkin does, so listed matches the card keys.
                    listed.add("pack:" + packs.optJSONObject(i).optString("id"));
                }
            }
        }
        // Counts this answer down whether it succeeded or failed.
        done.run();
    }

    @SuppressWarnings("unchecked")
    static void onSkinsLoaded(StoreActivity a, boolean[] complete, HashSet listed, LoadTracker done, JSONArray skins, String error) {
        if (a.isDestroyed()) return;
        if (skins == null) {
            complete[0] = false;
        } else {
            for (int i = 0; i < skins.length(); i++) {
                if (skins.optJSONObject(i) != null) {
                    a.addOnlineSkin(skins.optJSONObject(i));
                    listed.add("skin:" + SampleLibrary.safe(skins.optJSONObject(i).optString("id")));
                }
            }
        }
        done.run();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        build();    // rebuild the layout for the new orientation
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ui = new Ui(this);
        DjSkin.Theme t = DjSkin.theme(this);
        if (t != null) {
            // The theme replaces the defaults before build reads them; BRONZE_DARK is the accent
            // mixed 0.2 with black.
            HEAD = t.surface; CREAM = t.bg; CARD = t.surface2;
            INK = t.text; SUB = t.muted; RULE = t.line;
            BRONZE = t.accent; BRONZE_DARK = DjViews.mix(t.accent, 0xFF000000, 0.2f); ON_BRONZE = t.accentInk;
        }
        // Clamped to a real shelf: 7 becomes FX, and -2 becomes SKINS.
        shelf = Math.max(0, Math.min(SHELVES.length - 1, getIntent().getIntExtra("shelf", SKINS)));
        deck = getIntent().getIntExtra("deck", -1);
        getWindow().setStatusBarColor(HEAD);
        getWindow().setNavigationBarColor(CREAM);
        // Prepared before build and load, since packInUse and usePack query DjSampler.
        DjSampler.ensure(this);
        build();
        load();
    }

    @Override public void onRestart() {
        super.onRestart();  // refresh the store when coming back to it
        // Reruns the whole load, re-seeding and re-merging into the existing cards by key.
        load();
    }


    /**
     * One card's state, shared by the data merges and the views: key is its map key, pack its
     * store JSON (null for a purely local skin), skinId the local skin when one is on the phone,
     * percent -1 when idle or 0 to 100 during a download, and button the action view on screen, if
     * any.
     */
    public static final class Item {
        TextView button;
        JSONObject pack;
        String key, name, about = "", meta = "", price = "Free", was = "", cover = "", skinId;
        int shelf, percent = -1;
        boolean featured, onHero;
    }

    /** Drawn stand-in art for each shelf. */
    public static final class Art extends View {
        /**
         * WAVE_LINE draws 31 thinner, taller bars in a muted colour instead of WAVE's 25.
         */
        static final int DISC = 0, PADS = 1, WAVE = 2, KNOB = 3, WAVE_LINE = 4;
        private final int kind;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Art(Context ctx, int kind) { super(ctx); this.kind = kind; }

        /**
         * Draws each kind centred in a square whose side s is the view's shorter side; only the
         * waves span the full width.
         */
        @Override public void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), s = Math.min(w, h);
            float cx = w / 2, cy = h / 2;
            p.setStyle(Paint.Style.FILL);
            if (kind == WAVE || kind == WAVE_LINE) {
                int bars = kind == WAVE ? 25 : 31;
                float bw = w / bars, amp = kind == WAVE ? 0.42f : 0.48f;
                p.setColor(kind == WAVE ? 0xFFE3C3A5 : 0xFF9A8676);
                for (int i = 0; i < bars; i++) {
                    float t = (float) Math.abs(Math.sin(i * 1.7));
                    // Bar height peaks mid-row and falls toward 14% of the maximum at the ends,
                    // varied by |sin(i*1.7)|. With 25 bars, bar 12 has an envelope of 1 - 0.5/12.5
                    // = 0.96, and bar 0 has 0.
                    float hh = h * amp * (0.14f + 0.86f * (1 - Math.abs(i - bars / 2f) / (bars / 2f)) * (0.5f + 0.5f * t));
                    c.drawRoundRect(i * bw + bw * 0.25f, cy - hh, i * bw + bw * 0.75f, cy + hh, bw, bw, p);
                }
            } else if (kind == PADS) {
                int n = 3;
                // A 3 by 3 grid: 10% padding and 5% gaps leave each cell (1 - 0.2 - 0.1) / 3,
                // about 0.233 of s.
                float gap = s * 0.05f, pad = s * 0.1f, cell = (s - pad * 2 - gap * (n - 1)) / n;
                float ox = cx - s / 2 + pad, oy = cy - s / 2 + pad;
                int[] shades = { 0xFF5A4A3E, 0xFFC08A62, 0xFF6B5546, 0xFFE0B48E, 0xFF4A3F37, 0xFFA87650, 0xFF7C6250, 0xFFD09C72, 0xFF59493D };
                for (int i = 0; i < n * n; i++) {
                    p.setColor(shades[i]);
                    float x = ox + (i % n) * (cell + gap), y = oy + (i / n) * (cell + gap);
                    c.drawRoundRect(x, y, x + cell, y + cell, cell * 0.14f, cell * 0.14f, p);
                }
            } else if (kind == KNOB) {
                // An FX knob: tick marks round a cap with an index line.
                float r = s * 0.30f;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, s * 0.012f));
                p.setColor(0xFFD9C4B0);
                // Eleven ticks 27 degrees apart from 135 sweep 270 degrees and end at 405, that is
                // 45; angles run clockwise because canvas y points down.
                for (int i = 0; i <= 10; i++) {
                    double a = Math.toRadians(135 + i * 27);
                    c.drawLine(cx + (float) Math.cos(a) * r * 1.2f, cy + (float) Math.sin(a) * r * 1.2f,
                               cx + (float) Math.cos(a) * r * 1.38f, cy + (float) Math.sin(a) * r * 1.38f, p);
                }
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF403A36);
                c.drawCircle(cx, cy, r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2f, s * 0.03f));
                p.setColor(0xFFE3B287);
                // The index line points straight up, from 45% to 92% of the cap radius.
                c.drawLine(cx, cy - r * 0.45f, cx, cy - r * 0.92f, p);
                p.setStyle(Paint.Style.FILL);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(s * 0.15f);
                p.setFakeBoldText(true);
                p.setColor(0xFFF2E8DE);
                c.drawText("FX", cx, cy + s * 0.09f, p);
            } else {
                // The default art is a disc with four faint groove rings, a label at 30% of its
                // radius and a spindle hole at 5%.
                float r = s * 0.42f;
                p.setColor(0xFF0F0E0E);
                c.drawCircle(cx, cy, r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1f);
                p.setColor(0x33FFFFFF);
                for (float f : new float[] { 0.92f, 0.80f, 0.68f, 0.56f }) c.drawCircle(cx, cy, r * f, p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFC08A62);
                c.drawCircle(cx, cy, r * 0.3f, p);
                p.setColor(0xFF0F0E0E);
                c.drawCircle(cx, cy, r * 0.05f, p);
            }
        }
    }
}
