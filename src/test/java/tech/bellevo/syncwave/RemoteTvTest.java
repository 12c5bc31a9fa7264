package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.TvLiveTest.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Socket;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** The phone remote and a SyncWave TV in one process: RemoteActivity talks to RemoteServer over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTvTest {
    private Backend backend;
    private Context ctx;
    private RemoteServer rs;
    private volatile String code;
    private final RemoteServer.CodeListener screen = c -> code = c;

    @Before public void setUp() throws Exception {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
        rs = RemoteServer.get(ctx);
        rs.start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("localhost", RemoteServer.PORT)) { break; }
            catch (Exception e) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(50); }
        }
        // The TV shows its code inline, as the TV guide does.
        code = rs.showInline(screen);
    }

    @After public void tearDown() { rs.stopInline(screen); backend.stop(); }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** Opens the remote from the TV's link and types the code from the TV's screen. */
    private RemoteActivity pair() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sw-backend.test/remote.html?a=localhost:" + RemoteServer.PORT));
        RemoteActivity a = Robolectric.buildActivity(RemoteActivity.class, link).setup().get();
        waitFor(() -> dialogView() != null && find(dialogView(), EditText.class, null) != null);
        find(dialogView(), EditText.class, null).setText(code);
        waitFor(() -> !Prefs.get(ctx, "remote.token", "").isEmpty());
        return a;
    }

    @Test public void pairsWithTheTvCodeAndRefusesAWrongOne() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sw-backend.test/remote.html?a=localhost:" + RemoteServer.PORT));
        RemoteActivity a = Robolectric.buildActivity(RemoteActivity.class, link).setup().get();
        waitFor(() -> dialogView() != null && find(dialogView(), EditText.class, null) != null);
        String wrong = String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000);
        find(dialogView(), EditText.class, null).setText(wrong);
        // The TV refuses it and the phone asks again, saying why.
        waitFor(() -> dialogView() != null && find(dialogView(), TextView.class, "not the code on the TV") != null);
        assertEquals("", Prefs.get(ctx, "remote.token", ""));

        find(dialogView(), EditText.class, null).setText(code);
        waitFor(() -> !Prefs.get(ctx, "remote.token", "").isEmpty());
        String token = Prefs.get(ctx, "remote.token", "");
        assertEquals(32, token.length());
        // The TV takes the token: the pad's state poll shows it online.
        waitFor(() -> find(a.getWindow().getDecorView(), TextView.class, "\u25cf Online") != null);
        // The TV is remembered for next time.
        assertTrue(Prefs.get(ctx, "remote.recent", "").contains("localhost:" + RemoteServer.PORT));
    }

    @Test public void playsAChannelSendsAKeyAndPollsTheState() throws Exception {
        RemoteActivity phone = pair();
        String url = backend.url() + "tv-list.m3u";
        IptvStore.addPlaylist(ctx, url);
        IptvStore.setCurrent(ctx, url);
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        // A live channel never ends; the stand-in's are 60 s files that Robolectric's audio output
        // plays through at once (and the TV then moves on by itself), so here they loop.
        TvActivity.getPlayer(tv).setRepeatMode(androidx.media3.common.Player.REPEAT_MODE_ONE);
        waitFor(() -> TvActivity.getChannels(tv).size() == 3);

        // The channels tab lists the TV's channels; a tap plays one on the TV.
        RemoteActivity.padTabShow(phone);
        waitFor(() -> { for (RemoteActivity.Row r : RemoteActivity.getRows(phone)) if (r.ch != null && "Tone Music".equals(r.ch.optString("n"))) return true; return false; });
        JSONObject music = null;
        for (RemoteActivity.Row r : RemoteActivity.getRows(phone)) if (r.ch != null && "Tone Music".equals(r.ch.optString("n"))) music = r.ch;
        RemoteActivity.runPlayOn(phone, music);
        waitFor(() -> TvActivity.getCurrentChannel(tv) != null && "Tone Music".equals(TvActivity.getCurrentChannel(tv).name));

        // CH + on the pad reaches the TV as a key press and moves to the next channel.
        IptvStore.Channel before = TvActivity.getCurrentChannel(tv);
        new RemoteActionTask(phone, 6).run();
        waitFor(() -> TvActivity.getCurrentChannel(tv) != before);
        assertNotEquals("Tone Music", TvActivity.getCurrentChannel(tv).name);

        // The state poll shows what the TV plays now.
        String now = TvActivity.getCurrentChannel(tv).name;
        RemoteActivity.refreshStatus(phone);
        waitFor(() -> now.equals(RemoteActivity.getNowState(phone).optString("name")));
        assertNotNull(find(phone.getWindow().getDecorView(), TextView.class, "\u25cf Online"));
    }
}
