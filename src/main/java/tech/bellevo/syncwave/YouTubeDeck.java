/*
 * Plays a YouTube video as a remotely driven deck through an IFrame player hosted in a WebView,
 * with a thumbnail cover laid over it. Callers load an id, then play, pause, seek and set the
 * volume by evaluating small page functions, and those functions leave the player alone until it
 * reports ready. A 250 ms page timer reports position, state and duration back through the Android
 * bridge. Bridge calls are reposted to a main-thread Handler, which updates the shared ready,
 * state, pos and dur fields and decides when the cover hides.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Drives a YouTube video as a sync deck via the IFrame Player API inside a
 * WebView. Position (getCurrentTime) is reported back through the JS bridge.
 * Volume is driven through the JS player API.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
final class YouTubeDeck {
    // Hosts both the WebView and the cover, which are stacked in the order they are added.
    private final FrameLayout holder;
    // Main-thread handler: bridge callbacks and thumbnail results are posted here, so field writes
    // and view changes happen on the UI thread.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WebView web;
    private final ImageView cover;
    private boolean preview;
    private boolean pictureOnly;
    // Current video id, or null after clear or destroy; load compares against it to skip
    // re-cueing, and applyThumb uses it to drop stale thumbnails.
    private String vid;
    // playing is the caller's intent, set by play and cleared by pause, load and clear; state is
    // what the player last reported, and suspended makes play a no-op.
    private boolean ready, playing, suspended;
    private double pos, dur;
    // Wall-clock ms of the first PLAYING tick seen while playing; 0 means the cover timer isn't
    // running.
    private long playingSince;
    // Last player state code from the page; 1 means playing.
    private int state;
    // Last level sent to vol(); -1 means none, so the next setVolume always sends.
    private int lastVol = -1;

    public YouTubeDeck(FrameLayout holder) {
        this.holder = holder;
        // The WebView is added before the cover so the cover stacks above it in the FrameLayout.
        create();
        // Cover sits on top until playback is confirmed.
        cover = new ImageView(holder.getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(0xFF000000);
        holder.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void create() {
        web = new WebView(holder.getContext());
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets play() start video from code with no user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setOffscreenPreRaster(true);
        // Present as a desktop browser.
        s.setUserAgentString(s.getUserAgentString()
                .replaceAll("\\(Linux; Android[^)]*\\)", "(X11; Linux x86_64)")
                .replace("; wv", "")
                .replace(" Mobile", ""));
        web.setBackgroundColor(0xFF000000);
        web.setWebChromeClient(new WebChromeClient());
        // The name must match the Android.* calls in the page script.
        web.addJavascriptInterface(new Bridge(), "Android");
        // Keep it visible; the cover sits on top of it.
        web.setVisibility(View.VISIBLE);
        web.setAlpha(1f);
        // Consume all touches so the player can't be operated directly.
        web.setOnTouchListener(YouTubeDeck::consumeTouch);
        web.setFocusable(false);
        // Render the player small, then scale it up to fill the holder.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(PRE_W, PRE_H, Gravity.CENTER);
        holder.addView(web, lp);
        // Each holder resize recomputes the scale; the call below does nothing until the holder
        // has a width.
        holder.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> onLayoutChange(this, v, l, t, r, b, ol, ot, orr, ob));
        scaleWeb();

        // muteWanted starts true, so the timer keeps the player muted until vol() receives a level
        // above 0.
        String html = "<!doctype html><html><head>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
                + "#p{position:absolute;inset:0}</style></head><body>"
                + "<div id=p></div>"
                + "<script src='https://www.youtube.com/iframe_api'></script>"
                + "<script>var pl,ok=false,muteWanted=true;"
                + "function onYouTubeIframeAPIReady(){"
                + "pl=new YT.Player('p',{width:'100%',height:'100%',"
                + "playerVars:{playsinline:1,controls:0,disablekb:1,fs:0,rel:0,iv_load_policy:3,modestbranding:1},"
                + "events:{onReady:function(){ok=true;Android.ready();},"
                + "onStateChange:function(e){Android.state(e.data);},"
                + "onError:function(e){Android.error(e.data);}}});}"
                // Enforce mute every tick while mute is wanted.
                + "setInterval(function(){if(!ok)return;try{if(muteWanted&&pl.isMuted&&!pl.isMuted())pl.mute();}catch(e){}"
                + "if(pl.getCurrentTime)Android.time(pl.getCurrentTime()*1000,pl.getPlayerState(),(pl.getDuration()||0)*1000);},250);"
                + "function cue(id){if(ok){pl.cueVideoById({videoId:id,suggestedQuality:'tiny'});try{if(pl.setPlaybackQuality)pl.setPlaybackQuality('tiny');}catch(e){}}}"
                + "function play(){if(ok)pl.playVideo();}"
                + "function pause(){if(ok)pl.pauseVideo();}"
                + "function seek(ms){if(ok)pl.seekTo(ms/1000,true);}"
                + "function vol(v){muteWanted=v<=0;if(ok){if(v<=0)pl.mute();else{pl.unMute();pl.setVolume(v);}}}"
                + "</script></body></html>";
        // The page is loaded with the configured server as its base URL.
        web.loadDataWithBaseURL(Prefs.server(holder.getContext()), html, "text/html", "utf-8", null);
    }

    /** The player is laid out small and scaled to fill the holder. */
    private void scaleWeb() {
        if (web == null || holder.getWidth() <= 0) return;
        // Scale-to-fill with overscan: a 1280x720 holder gives max(1280/256, 720/144) = 5, times
        // 1.14 = 5.7.
        float f = Math.max((float) holder.getWidth() / PRE_W, (float) holder.getHeight() / PRE_H)
                * COVER;
        web.setScaleX(f);
        web.setScaleY(f);
    }

    /** Pre-scale player size and the extra headroom applied on top of scale-to-fill. */
    private static final int PRE_W = 256;
    private static final int PRE_H = 144;
    // Values above 1 make the scaled player overflow the holder's edges.
    private static final float COVER = 1.14f;


    private void setCoverShown(boolean shown) {
        if (cover != null) cover.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void loadThumb(String id) {
        if (cover == null) return;
        // Drop the previous video's thumbnail.
        cover.setImageDrawable(null);
        // Thumbnail URL is built from the video id.
        final String url = "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
        // The network fetch runs on its own thread; the result returns through the handler.
        new Thread(() -> fetchThumb(url, id), "sw-yt-thumb").start();
    }
    static void onLayoutChange(YouTubeDeck deck, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { deck.scaleWeb(); }
    static void fetchThumb(YouTubeDeck deck, String url, String id) { deck.fetchThumb(url, id); }
    static void applyThumb(YouTubeDeck deck, String id, Bitmap bm) { deck.applyThumb(id, bm); }

    private void fetchThumb(String url, String id) {
        Bitmap bm = CoverArt.loadThumb(url);
        // A null bitmap leaves the cover black.
        if (bm != null) handler.post(() -> applyThumb(id, bm));
    }
    private void applyThumb(String id, Bitmap bm) {
        // If load switched videos while this fetch ran, the old thumbnail is discarded.
        if (id.equals(vid)) cover.setImageBitmap(bm);
    }
    /** Touch listener that consumes every touch. */
    static boolean consumeTouch(View v, MotionEvent e) { return true; }

    // Does nothing once destroy has cleared web.
    private void runJs(String js) { if (web != null) web.evaluateJavascript(js, null); }

    /** Bridge called from the page's JS. */
    public final class Bridge {
        /**
         * JavascriptInterface methods run on a WebView thread, so each one only posts to the
         * handler.
         */
        @JavascriptInterface public void ready() { handler.post(() -> runDeferred(this)); }
        @JavascriptInterface public void state(int st) { handler.post(() -> dispatchState(this, st)); }
        @JavascriptInterface public void error(int code) { handler.post(() -> dispatchError(this, code)); }
        @JavascriptInterface public void time(double posMs, int st, final double durMs) {
            handler.post(() -> dispatchTime(this, posMs, durMs, st));
        }

        // The main-thread halves of the bridge calls above.
        static void runDeferred(Bridge b) { b.onReady(); }
        static void dispatchState(Bridge b, int st) { b.onState(st); }
        static void dispatchError(Bridge b, int code) { b.onError(code); }
        static void dispatchTime(Bridge b, double posMs, double durMs, int st) { b.onTime(posMs, st, durMs); }

        private void onState(int st) { state = st; }
        /**
         * Player errors are shown only in preview mode.
         */
        private void onError(int code) { if (preview) App.toast(holder.getContext(), "YouTube error " + code); }
        private void onReady() {
            ready = true;
            // Cues an id that load stored before the player existed.
            if (vid != null) runJs("cue('" + vid.replace("'", "") + "')");
            // Replays the last requested level; resetting lastVol first forces setVolume to send
            // it even if it matches.
            int v = pictureOnly ? 0 : Math.max(0, lastVol);
            lastVol = -1;
            setVolume(v);
        }
        private void onTime(double posMs, int st, double durMs) {
            // The page reports milliseconds, converted here to seconds.
            pos = posMs / 1000.0;
            dur = durMs / 1000.0;
            state = st;
            // Hide the cover once playback has been running for 1.5s.
            if (playing && (st == 1 || st == 3)) {
                if (st == 1 && playingSince == 0) playingSince = System.currentTimeMillis();
            } else {
                playingSince = 0;
            }
            setCoverShown(playingSince == 0
                    || System.currentTimeMillis() - playingSince < 1500);
        }
    }

    /** Forget the track, pause and mute. */
    public void clear() {
        // Dropping vid makes any thumbnail still in flight be ignored.
        vid = null; playing = false;
        if (ready) runJs("pause()");
        setVolume(0);
    }

    public void destroy() {
        try {
            // Errors from teardown are swallowed so the fields below are still reset.
            if (web != null) { holder.removeView(web); web.destroy(); }
        } catch (Throwable ignored) {}
        web = null; vid = null;
    }

    /** When false the page is made nearly invisible and kept muted/paused. */
    public void setPreview(boolean p) {
        preview = p;
        // Outside preview the WebView stays attached and visible, but at 2% opacity.
        if (web != null) web.setAlpha(preview ? 1f : 0.02f);
        if (!p) { pause(); setVolume(0); }
        else if (pictureOnly) setVolume(0);
    }
    /** Picture-only: keep the video but silence it. */
    public void setPictureOnly(boolean on) { pictureOnly = on; if (on) { lastVol = -1; setVolume(0); } }
    /** 0..100, driven through the JS player API. */
    public void setVolume(int pct) {
        // Clamped to 0..100: 150 gives 100 and -5 gives 0; picture-only always gives 0.
        int v = Math.max(0, Math.min(100, pictureOnly ? 0 : pct));
        // Repeated levels send no JS.
        if (v == lastVol) return;
        lastVol = v;
        runJs(String.format(Locale.US, "vol(%d)", v));
    }

    public boolean ready() { return ready; }
    public double durationSec() { return dur; }
    public double positionSec() { return pos; }
    public boolean isPlaying() { return ready && state == 1; } // YT.PlayerState.PLAYING

    public void load(String id) {
        // A null or empty id acts like clear().
        if (id == null || id.isEmpty()) { clear(); return; }
        // Reloading the same id does nothing, so the player's position is kept.
        if (!id.equals(vid)) {
            vid = id;
            playing = false;
            setCoverShown(true);
            loadThumb(id);
            // Before ready the id is only stored; onReady cues it.
            if (ready) runJs("cue('" + id.replace("'", "") + "')");
        }
    }

    // Re-sends the mute in picture-only mode as playback starts.
    public void play() { if (!suspended) { playing = true; runJs("play()"); if (pictureOnly) setVolume(0); } }
    public void pause() { playing = false; runJs("pause()"); }
    // Milliseconds are passed through; the page divides by 1000 for seekTo.
    public void seek(long posMs) { runJs("seek(" + posMs + ")"); }

    /** Suspends playback; play() is ignored while suspended. */
    public void suspend(boolean s) {
        suspended = s;
        // Lifting the suspension doesn't resume playback; play() must be called again.
        if (s) runJs("pause()");
    }

    public boolean suspended() { return suspended; }
}
