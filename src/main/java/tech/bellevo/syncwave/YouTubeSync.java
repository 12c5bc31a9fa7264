package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;

/**
 * The room's YouTube player: a WebView running the IFrame Player API, held on the room timeline.
 * It is heard when a YouTube track has no cached audio file (or video mode is on, which turns the
 * cache off), and shows the picture in the player panel when "yt.showVideo" is "1". The page
 * reports its time every 250 ms; a drift over SEEK_MS from the timeline is corrected by a seek.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public final class YouTubeSync {
    private static final double SEEK_MS = 400;
    private static final int PRE_W = 256, PRE_H = 144;

    private final RoomSession s;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private FrameLayout holder;
    private View shield;
    private boolean ready, vizHide, djPaused, fill;
    private String vid, armedVid;
    private int trackId = -1, state = -1, lastVol = -1, metaSent = -1;
    private float duck = 1f;
    private String quality = "lowest";
    private String[] qualities = new String[0];
    /** Last measured distance of the player from the timeline (ms), null when not playing. */
    public Double errMs;

    public YouTubeSync(RoomSession s) {
        this.s = s;
    }

    /** Follows the room's current track: cues a YouTube video, or stops when there is none. */
    public void apply(Track t) {
        boolean mine = t != null && t.isYouTube() && t.isReady() && !cachedAudio(t);
        boolean picture = t != null && t.isYouTube() && wantVideo();
        if (!mine && !picture) {
            if (vid != null) { vid = null; trackId = -1; errMs = null; js("pause()"); setVolume(0); }
            showPicture();
            return;
        }
        ensureWeb();
        if (!t.url.equals(vid)) {
            vid = t.url;
            trackId = t.id;
            errMs = null;
            if (ready) js("cue('" + vid.replace("'", "") + "')");
        }
        showPicture();
        follow(Double.NaN);
    }

    /** Volume follows the room's fades. */
    public void applyDuck(float d) {
        duck = d;
        setVolume(volume());
    }

    /** True while the player is heard. */
    public boolean playing() {
        return vid != null && state == 1 && lastVol > 0;
    }

    public boolean showingVideo() {
        return vid != null && wantVideo() && holder != null && !vizHide;
    }

    /** Video mode on or off; saved in "yt.showVideo". */
    public void setShowVideo(boolean on) {
        Prefs.put(s.ctx, "yt.showVideo", on ? "1" : "0");
        apply(s.track());
        s.notifyState();
    }

    public void setVizHide(boolean hide) {
        if (vizHide == hide) return;
        vizHide = hide;
        showPicture();
    }

    /** Moves the player into the panel's video box; the shield above it takes the touches. */
    public void attach(FrameLayout holder, View shield) {
        this.holder = holder;
        this.shield = shield;
        if (web != null) place();
        if (holder != null) holder.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> onLayoutChange(this, v, l, t, r, b, ol, ot, orr, ob));
        showPicture();
    }

    static void onLayoutChange(YouTubeSync y, View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
        y.scale();
    }

    public void setFit(String mode, boolean fs) {
        String eff = "auto".equals(mode) ? (fs ? "fit" : "fill") : mode;
        fill = !"fit".equals(eff);
        scale();
    }

    public String qualityLabel() {
        return "lowest".equals(quality) ? "Low" : quality;
    }

    public String[] availableQualities() {
        return qualities;
    }

    public void setQuality(String q) {
        quality = q == null ? "lowest" : q;
        js("quality('" + quality.replace("'", "") + "')");
    }

    public void onScreenOff() {
        // Audio keeps going with the screen off; the page's timers must keep running.
        if (web != null) web.resumeTimers();
    }

    public void onScreenOn() {
        follow(Double.NaN);
    }

    public void activityResume() {
        if (web != null) { web.onResume(); web.resumeTimers(); }
        follow(Double.NaN);
    }

    public void activityPause() {
        // Playback goes on in the background, so the WebView is not paused.
        if (web != null) web.resumeTimers();
    }

    /** Called while the room screen is hidden, to keep the player on the timeline. */
    public void servicePulse() {
        if (web != null) web.resumeTimers();
        follow(Double.NaN);
    }

    void pauseForDj() {
        djPaused = true;
        js("pause()");
        setVolume(0);
    }

    void resumeFromDj() {
        djPaused = false;
        follow(Double.NaN);
    }

    /** A play armed for a start time: starts the video when it is still the current one. */
    static void onArmedPlay(YouTubeSync y, String id) {
        if (id.equals(y.armedVid) && id.equals(y.vid)) { y.armedVid = null; y.follow(Double.NaN); }
    }

    public void destroy() {
        vid = null;
        WebView w = web;
        web = null;
        ready = false;
        if (w != null) {
            ViewGroup p = (ViewGroup) w.getParent();
            if (p != null) p.removeView(w);
            main.post(() -> forgetAll(w));
        }
    }

    /** Drops the page and everything the WebView kept of it. */
    static void forgetAll(WebView w) {
        try {
            w.stopLoading();
            w.loadUrl("about:blank");
            w.clearHistory();
            w.destroy();
        } catch (Throwable ignored) { }
    }

    private boolean wantVideo() {
        return "1".equals(Prefs.get(s.ctx, "yt.showVideo", "0"));
    }

    private boolean cachedAudio(Track t) {
        File f = YtPrep.audioMode(s.ctx) ? YtPrep.ready(s.ctx, t) : null;
        return f != null;
    }

    /** 0..100: the room volume and fades; 0 when the engine plays the cached audio instead. */
    private int volume() {
        Track t = s.track();
        if (djPaused || t == null || !t.isYouTube() || cachedAudio(t)) return 0;
        return Math.round(Math.max(0f, Math.min(1f, s.outVolume() * duck * (s.clock.ready ? 1f : 0f))) * 100f);
    }

    /** Plays, pauses or seeks the player so it matches the timeline; posMs is its reported time. */
    private void follow(double posMs) {
        if (web == null || !ready || vid == null) return;
        setVolume(volume());
        if (djPaused || s.isPaused() || !s.clock.ready) {
            errMs = null;
            if (state == 1 || state == 3) js("pause()");
            return;
        }
        double want = (s.position() - s.delayMs / 1000.0 * s.rate()) * 1000.0;
        if (want < 0) {
            // Not started yet: wait at the start and play when the start time comes.
            if (armedVid == null) {
                armedVid = vid;
                js("seek(0)");
                String id = vid;
                main.postDelayed(() -> onArmedPlay(this, id), (long) Math.min(-want / s.rate(), 5000));
            }
            return;
        }
        if (!Double.isNaN(posMs)) {
            errMs = posMs - want;
            if (Math.abs(errMs) > SEEK_MS) js("seek(" + (long) want + ")");
        } else if (state != 1 && state != 3) {
            // Without a fresh time report, only a stopped player is moved; a playing one is
            // corrected on its next report.
            js("seek(" + (long) want + ")");
        }
        if (state != 1 && state != 3) js("play()");
    }

    private void setVolume(int v) {
        if (v == lastVol || web == null || !ready) return;
        lastVol = v;
        js("vol(" + v + ")");
    }

    private void showPicture() {
        if (web == null) return;
        boolean show = showingVideo();
        web.setAlpha(show ? 1f : 0f);
        if (holder != null) holder.setVisibility(show ? View.VISIBLE : View.GONE);
        if (shield != null) shield.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void place() {
        ViewGroup p = (ViewGroup) web.getParent();
        if (p == holder) return;
        if (p != null) p.removeView(web);
        if (holder != null) holder.addView(web, 0, new FrameLayout.LayoutParams(PRE_W, PRE_H, Gravity.CENTER));
        scale();
    }

    /** The player is laid out small and scaled to fit (or fill) the box. */
    private void scale() {
        if (web == null || holder == null || holder.getWidth() <= 0) return;
        float fx = (float) holder.getWidth() / PRE_W, fy = (float) holder.getHeight() / PRE_H;
        float f = fill ? Math.max(fx, fy) : Math.min(fx, fy);
        web.setScaleX(f);
        web.setScaleY(f);
    }

    private void js(String code) {
        if (web != null && ready) web.evaluateJavascript(code, null);
    }

    private void ensureWeb() {
        if (web != null) return;
        web = new WebView(holder != null ? holder.getContext() : s.ctx);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(0xFF000000);
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setFocusable(false);
        if (holder != null) place();
        String html = "<!doctype html><html><head>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
                + "#p{position:absolute;inset:0}</style></head><body><div id=p></div>"
                + "<script src='https://www.youtube.com/iframe_api'></script>"
                + "<script>var pl,ok=false;"
                + "function onYouTubeIframeAPIReady(){pl=new YT.Player('p',{width:'100%',height:'100%',"
                + "playerVars:{playsinline:1,controls:0,disablekb:1,fs:0,rel:0,iv_load_policy:3,modestbranding:1},"
                + "events:{onReady:function(){ok=true;Android.ready();},"
                + "onStateChange:function(e){Android.state(e.data);"
                + "try{Android.qualities((pl.getAvailableQualityLevels()||[]).join(','));}catch(x){}},"
                + "onError:function(e){Android.error(e.data);}}});}"
                + "setInterval(function(){if(ok&&pl.getCurrentTime)"
                + "Android.time(pl.getPlayerState(),pl.getCurrentTime()*1000,pl.getDuration()||0);},250);"
                + "function cue(id){if(ok)pl.cueVideoById({videoId:id,suggestedQuality:'tiny'});}"
                + "function play(){if(ok)pl.playVideo();}"
                + "function pause(){if(ok)pl.pauseVideo();}"
                + "function seek(ms){if(ok)pl.seekTo(ms/1000,true);}"
                + "function quality(q){if(ok&&pl.setPlaybackQuality)pl.setPlaybackQuality(q=='lowest'?'tiny':q);}"
                + "function vol(v){if(ok){if(v<=0)pl.mute();else{pl.unMute();pl.setVolume(v);}}}"
                + "</script></body></html>";
        web.loadDataWithBaseURL(Prefs.server(s.ctx), html, "text/html", "utf-8", null);
    }

    /** Called from the page's JS on a binder thread; each call hops to the main thread. */
    public final class Bridge {
        @JavascriptInterface public void ready() { main.post(() -> submitStatus(this)); }
        @JavascriptInterface public void state(int st) { main.post(() -> onState(this, st)); }
        @JavascriptInterface public void error(int code) { main.post(() -> onError(this, code)); }
        @JavascriptInterface public void time(int st, double posMs, double durS) {
            main.post(() -> onTime(this, st, posMs, durS));
        }
        @JavascriptInterface public void qualities(String csv) { main.post(() -> onQualities(this, csv)); }

        private YouTubeSync y() { return YouTubeSync.this; }

        /** The player is ready: cue the current video and send the volume and quality. */
        static void submitStatus(Bridge b) {
            YouTubeSync y = b.y();
            y.ready = true;
            y.lastVol = -1;
            if (y.vid != null) y.js("cue('" + y.vid.replace("'", "") + "')");
            y.setQuality(y.quality);
            y.follow(Double.NaN);
        }

        static void onState(Bridge b, int st) {
            b.y().state = st;
        }

        /** Player errors (embedding refused, removed video) are reported to the room. */
        static void onError(Bridge b, int code) {
            YouTubeSync y = b.y();
            if (y.trackId >= 0) y.s.sendYtError(y.trackId, code);
        }

        static void onTime(Bridge b, int st, double posMs, double durS) {
            YouTubeSync y = b.y();
            y.state = st;
            Track t = y.s.track();
            // A duration the server lacks is reported once per track.
            if (t != null && t.id == y.trackId && t.duration <= 0 && durS > 0 && y.metaSent != t.id) {
                y.metaSent = t.id;
                y.s.sendMeta(t.id, durS);
            }
            y.follow(posMs);
        }

        static void onQualities(Bridge b, String csv) {
            b.y().qualities = csv == null || csv.isEmpty() ? new String[0] : csv.split(",");
        }
    }
}
