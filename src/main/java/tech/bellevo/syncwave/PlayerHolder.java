package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shared dual-deck engine: two decks (ExoPlayers), each with its own {@link ChannelRouter}.
 * One deck is live, the other off air; {@link #swap()} exchanges them.
 *
 * <p>The active EQ (room profile if set, else this device's own) is applied to both decks,
 * except in DJ mode, where each deck's profile is pinned through {@link #setDeckEq}.
 */
public final class PlayerHolder {
    private static final AudioAttributes MUSIC = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build();

    @SuppressLint("StaticFieldLeak") private static PlayerHolder INSTANCE;

    private final ExoPlayer[] decks = new ExoPlayer[2];     // [A, B]
    private final ChannelRouter[] routers = { new ChannelRouter(), new ChannelRouter() };
    // Always the current live deck and its router.
    public ExoPlayer player;
    public ChannelRouter router;
    private int live = 0;                                   // index of the live deck

    public EqSettings own;      // this device's saved profile (the default)
    public EqSettings room;     // the room's profile; when set, overrides `own`
    public EqSettings eq;       // ACTIVE: room if present else own — what the router(s) follow

    /** True while a DJ session holds the engine; gates EQ propagation and swapping. */
    private boolean djMode;
    /** Subscribers told to rebind to whatever deck is live. */
    private final List<Runnable> swapListeners = new CopyOnWriteArrayList<>();

    private static int nextDeck;    // alternates the deck index handed to OboeAudioSink

    private PlayerHolder(Context ctx) {
        for (int i = 0; i < 2; i++) decks[i] = build(ctx, routers[i], i == 0);
        player = decks[0]; router = routers[0];
        own = EqSettings.load(ctx);
        // room is still null here, so eq starts as own.
        refreshEq();
    }

    private static ExoPlayer build(Context ctx, ChannelRouter r, boolean deckA) {
        // Taken per build rather than per instance, so the constructor's two builds get deck
        // indices 0 and 1 in that order, giving each deck its own OboeAudioSink index.
        final int deck = (nextDeck++) % 2;
        final boolean oboe = OboeEngine.available();
        // Oboe present → play through OboeAudioSink with the router and tempo processor chained
        // in front of it; otherwise the stock AudioTrack sink with just the router.
        final DefaultRenderersFactory rf = new DefaultRenderersFactory(ctx) {
            // Each deck's router instance is wired into its own sink. The tempo processor exists
            // only on the Oboe path.
            @Override public AudioSink buildAudioSink(Context c, boolean p, boolean pp) {
                if (oboe) {
                    return new ProcessorAudioSink(new OboeAudioSink(deck),
                            new AudioProcessor[]{ r, new TempoProcessor() });
                }
                return new DefaultAudioSink.Builder(c).setAudioProcessors(new AudioProcessor[]{ r }).build();
            }
        };
        // Oboe gets small buffers; AudioTrack keeps a generous cushion.
        final LoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(oboe ? 2500 : 30000, oboe ? 15000 : 120000,
                        oboe ? 500 : 1000, oboe ? 1000 : 2000)
                .build();
        // Only deck A asks for audio focus at first, which matches live starting at 0.
        ExoPlayer p = new ExoPlayer.Builder(ctx, rf).setLoadControl(lc)
                .setAudioAttributes(MUSIC, deckA).setWakeMode(C.WAKE_MODE_NETWORK)
                .setHandleAudioBecomingNoisy(true).build();
        // Pin one audio session id at construction.
        p.setAudioSessionId(Util.generateAudioSessionIdV21(ctx));
        return p;
    }

    public static synchronized PlayerHolder get(Context ctx) {
        // The application context is kept, so the static instance never holds an Activity.
        if (INSTANCE == null) INSTANCE = new PlayerHolder(ctx.getApplicationContext());
        return INSTANCE;
    }

    private void refreshEq() {
        eq = room != null ? room : own;
        // In DJ mode each deck's profile is pinned, so the active profile is not propagated.
        if (!djMode) for (ChannelRouter r : routers) r.setEq(eq);
    }

    /**
     * No bounds check; only 0 and 1 are valid, and any other index throws.
     */
    public ExoPlayer deck(int i) { return decks[i]; }

    /** Claim the engine for DJ mode: both decks stop requesting audio focus and stop
     *  reacting to the audio becoming noisy. */
    public void enterDjMode() {
        djMode = true;
        // Each deck is wrapped on its own, so a throw from one deck does not stop the other from
        // being updated.
        for (ExoPlayer d : decks) try {
            d.setAudioAttributes(MUSIC, false);
            d.setHandleAudioBecomingNoisy(false);
        } catch (Throwable ignored) {}
    }

    /** Release the engine: the active EQ is applied again and the live deck
     *  re-registers with audio focus. */
    public void exitDjMode() {
        djMode = false;
        refreshEq(); // the profile became active again without setEq being called
        for (int i = 0; i < 2; i++) try {
            // Only the live deck takes audio focus again; the off-air deck stays silent for focus.
            decks[i].setAudioAttributes(MUSIC, i == live);
            decks[i].setHandleAudioBecomingNoisy(true);
        } catch (Throwable ignored) {}
        // The fields are public and writable, so they are pointed back at the live deck.
        player = decks[live];
        router = routers[live];
    }

    /** True while DJ mode holds the engine. */
    public boolean djMode() { return djMode; }

    /**
     * 1 - live maps 0 to 1 and 1 to 0.
     */
    public ExoPlayer offAir()        { return decks[1 - live]; }
    public ChannelRouter offAirRouter() { return routers[1 - live]; }
    public ChannelRouter router(int i)  { return routers[i]; }

    /** Pin an EQ profile to one deck. Out-of-range decks and null profiles are ignored. */
    public void setDeckEq(int i, EqSettings s) {
        if (i < 0 || i > 1 || s == null) return;
        routers[i].setEq(s);
    }

    public void onSwap(Runnable r) { swapListeners.add(r); }
    public void offSwap(Runnable r) { swapListeners.remove(r); }

    /** Toggle which deck is live without touching either player's transport: only the
     *  audio-focus registration moves to the new live deck, then swap listeners are told.
     *  Ignored in DJ mode. */
    public void swap() {
        if (!djMode) {
            // The old deck gives up audio focus before the new live deck claims it, so the two
            // decks never hold focus at once.
            decks[live].setAudioAttributes(MUSIC, false);
            live = 1 - live;
            player = decks[live];
            router = routers[live];
            player.setAudioAttributes(MUSIC, true);
            // The fields are updated before listeners run, so a listener reading player or router
            // sees the new live deck. The copy-on-write list lets a listener call offSwap while
            // the list is being walked.
            for (Runnable r : swapListeners) r.run();
        }
    }

    /** Set the room profile; when non-null it overrides this device's own. */
    public void setRoomEq(EqSettings profile) {
        room = profile;
        // A null profile drops the override, and own becomes active again.
        refreshEq();
    }

    /** Save this device's own profile (the base) and apply it. */
    public void setEq(Context ctx, EqSettings s) {
        own = s;
        own.save(ctx);
        refreshEq();
    }
    /**
     * Both routers get the role, whichever deck is live.
     */
    public void setRole(String role) { for (ChannelRouter r : routers) r.setRole(role); }

    /** Forward the orbit position to both decks' routers. */
    public void setOrbit(float x, float y, float z) { for (ChannelRouter r : routers) r.setOrbit(x, y, z); }
}
