/*
 * Shows one http or https page in an in-app WebView under a bar with back, title, reload and
 * open-in-browser buttons. The static open method routes other item types elsewhere. onCreate
 * checks the url extra, builds the layout, wires the WebView clients, and then restores saved
 * state or loads the url. Fullscreen video lives in fullView, fullHolder and fullDone. These are
 * set together in onShowCustomView and cleared together in leaveFull. back() checks fullView
 * first, so back exits fullscreen before it walks page history.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.Locale;

import org.json.JSONObject;

public final class WebActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Intent extra keys: open() writes them and onCreate reads them.
     */
    static final String URL = "url", TITLE = "title";

    private WebView web;
    private ProgressBar progress;
    private TextView title;
    private Ui ui;
    private View fullView;
    private FrameLayout fullHolder, root;
    /**
     * Callback saved from onShowCustomView. Calling onCustomViewHidden on it tells the WebView
     * that fullscreen has ended.
     */
    private WebChromeClient.CustomViewCallback fullDone;
    private View bar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Immersive.apply(this);
        ui = new Ui(this);
        String url = getIntent().getStringExtra(URL);
        if (url == null || !url.matches("(?i)^https?://.+")) { finish(); return; }

        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);

        ViewGroup col = ui.col();
        // top bar: back | title | reload | open-in-browser
        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(ui.px(4), ui.px(4), ui.px(6), ui.px(4));
        top.addView(ui.icon(R.drawable.ic_back, "Back", ui.text, 42, new
        WebClickListener(this, 0)));
        // A missing title extra shows an empty label until onPageFinished supplies the page's own
        // title.
        title = ui.ellipsize(ui.text(getIntent().getStringExtra(TITLE) == null ? "" : getIntent().getStringExtra(TITLE), 16, ui.text, true), 1);
        LayoutHelpers.addWeightedView(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, top,
            title);
        top.addView(ui.icon(R.drawable.ic_refresh, "Reload", ui.text, 42, new
        WebClickListener(this, 1)));
        top.addView(ui.icon(R.drawable.ic_link, "Open in the browser", ui.text,
        42, new WebClickListener(this, 2)));
        bar = top;
        col.addView(top, Ui.fillW());

        // thin progress bar
        progress = new ProgressBar(this, null,
        android.R.attr.progressBarStyleHorizontal);
        // WebChromeClient reports progress from 0 to 100, so this max turns the value straight
        // into a percentage.
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ui.accent));
        col.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(3)));

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets pages start audio or video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Together with the wide viewport, this lets pages lay out at their own width and start
        // zoomed out to fit the screen.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Lets a secure page load some insecure content under WebView's compatibility rules.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) {
                getProgress(WebActivity.this).setVisibility(View.GONE);
                String page = v.getTitle();
                // Skips a null, empty or http-prefixed title, such as a page whose title is just
                // its url, so the bar keeps its earlier text.
                if (page != null && !page.isEmpty() && !page.startsWith("http")) getTitleView(WebActivity.this).setText(page);
            }
            @Override public void onPageStarted(WebView v, String u, Bitmap f) {
                getProgress(WebActivity.this).setVisibility(View.VISIBLE);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // A url with no scheme becomes "", which is not http, so it is handed out too.
                String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
                if (scheme.equals("http") || scheme.equals("https")) return false;
                openOutsideUrl(WebActivity.this, u.toString()); // hand off mailto:, deep links
                // Returning true stops the WebView from trying a scheme it cannot load. The false
                // return above lets it load web links itself.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) { getProgress(WebActivity.this).
                setProgress(p); }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) { // HTML5 video fullscreen
                // Only one custom view at a time: a second request is declined at once through its
                // own callback, so the page is not left waiting.
                if (getFullView(WebActivity.this) != null) { cb.onCustomViewHidden(); return; }
                        setFullView(WebActivity.this, view); setFullDone(WebActivity.this, cb);
                // The holder is added to root after col, and a FrameLayout draws later children on
                // top, so the black holder covers both the bar and the page.
                setFullHolder(WebActivity.this, new FrameLayout(WebActivity.this));
                getFullHolder(WebActivity.this).setBackgroundColor(0xFF000000);
                getFullHolder(WebActivity.this).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getRoot(WebActivity.this).addView(getFullHolder(WebActivity.this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Keeps the screen on while video is fullscreen. leaveFull clears the flag and
                // resets the orientation.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setRequestedOrientation(App.videoOrientation(WebActivity.this, true));
            }
            @Override public void onHideCustomView() { leaveFullscreen(WebActivity.this); }
        });
        col.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Enabled from the start, so every system back goes through back() instead of closing the
        // activity directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { backPressed(WebActivity.this); }
        });
        // After recreation, the saved history is restored instead of reloading the url, which
        // keeps the current page and its back stack.
        if (saved != null) web.restoreState(saved); else web.loadUrl(url);
        web.requestFocus();
    }

    private void onBackTapped(View v) { back(); }
    private void onReloadTapped(View v) { web.reload(); }
    /**
     * getUrl can be null before any page has loaded, and openOutside returns early in that case.
     */
    private void onBrowserTapped(View v) { openOutside(web.getUrl()); }

    private void back() {
        // Tells the WebView first so the page leaves its fullscreen state, then removes the
        // holder.
        if (fullView != null) { if (fullDone != null) fullDone.onCustomViewHidden();
        leaveFull(); return; }
        // With no page history left, back closes the activity.
        if (web.canGoBack()) web.goBack(); else finish();
    }

    private void leaveFull() {
        if (fullHolder != null) root.removeView(fullHolder);
        // Clearing fullView lets the next onShowCustomView be accepted instead of declined.
        fullHolder = null; fullView = null; fullDone = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(App.videoOrientation(this, false));
    }

    private void openOutside(String u) {
        if (u == null) return;
        // Any failure, such as no app handling the scheme, becomes a toast instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception ex)
        { App.toast(this, "No app can open that link"); }
    }

    /** Opens an item by its type: the player, an outside link, live TV, or else its url in this activity. */
    public static void open(Activity a, JSONObject r, Runnable closeMenus) {
        // A missing url becomes "", which onCreate then rejects and finishes.
        String url = r.optString("url", "");
        // A missing or unknown type reads as "" or its own text and falls to default, opening a
        // new WebActivity.
        switch (r.optString("type")) {
            default:
                a.startActivity(new Intent(a, WebActivity.class).putExtra(URL, url).putExtra(TITLE, r.optString("title")));
                break;
            case "live":
                a.startActivity(new Intent(a, TvActivity.class));
                break;
            case "link":
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception ex) { App.toast(a, "No app can open that link"); }
                break;
            case "player":
                // Starts no activity and only runs the caller's closeMenus. Nothing happens when
                // that callback is null.
                if (closeMenus != null) closeMenus.run();
                break;
        }
    }

    /**
     * Saves WebView history into the same bundle that onCreate later passes to restoreState.
     */
    @Override public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); if (web != null) web.saveState(out); }
    @Override public void onResume() { super.onResume(); Immersive.apply(this); if (web != null) web.onResume(); }
    @Override public void onPause() { super.onPause(); if (web != null) web.onPause(); }
    /**
     * The WebView is stopped and destroyed before super.onDestroy. web is null when onCreate
     * finished early on a bad url.
     */
    @Override public void onDestroy() { if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
    /**
     * The static helpers below give WebClickListener and the anonymous clients in onCreate access
     * to private fields and methods.
     */
    public static void backButtonClicked(WebActivity activity, View view) {
        activity.onBackTapped(view);
    }
    public static void reloadClicked(WebActivity activity, View view) {
        activity.onReloadTapped(view);
    }
    public static void browserButtonClicked(WebActivity activity, View view) {
        activity.onBrowserTapped(view);
    }
    public static FrameLayout getFullHolder(WebActivity activity) {
        return activity.fullHolder;
    }
    public static View getFullView(WebActivity activity) {
        return activity.fullView;
    }
    public static ProgressBar getProgress(WebActivity activity) {
        return activity.progress;
    }
    public static FrameLayout getRoot(WebActivity activity) {
        return activity.root;
    }
    public static TextView getTitleView(WebActivity activity) {
        return activity.title;
    }
    public static void leaveFullscreen(WebActivity activity) {
        activity.leaveFull();
    }
    public static void openOutsideUrl(WebActivity activity, String str) {
        activity.openOutside(str);
    }
    public static void backPressed(WebActivity activity) {
        activity.back();
    }
    public static void setFullView(WebActivity activity, View view) {
        activity.fullView = view;
    }
    public static void setFullDone(WebActivity activity, WebChromeClient.CustomViewCallback customViewCallback) {
        activity.fullDone = customViewCallback;
    }
    public static void setFullHolder(WebActivity activity, FrameLayout frameLayout) {
        activity.fullHolder = frameLayout;
    }
}
