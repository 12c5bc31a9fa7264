package tech.bellevo.syncwave;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The DJ store screen: a free pack downloads and goes on the decks, a paid one opens the buy flow. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreenTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() throws Exception {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        SampleKit.fresh(ctx, backend);
    }

    /**
     * Stopping after every test shuts the server and its thread pool and deletes its temporary
     * media, so each test gets a new backend with its own state.
     */
    @After public void tearDown() { backend.stop(); }

    private View open(int shelf) {
        Intent i = new Intent(ctx, StoreActivity.class).putExtra("shelf", shelf).putExtra("deck", -1);
        View root = Robolectric.buildActivity(StoreActivity.class, i).setup().get().getWindow().getDecorView();
        // The store list arrives after the activity is built, so a click before either pack name
        // is drawn would find no button; waiting for either name lets one helper serve both
        // shelves.
        CoreKit.waitFor(() -> CoreKit.text(root, "Night Loops") != null || CoreKit.text(root, "Starter Kit") != null);
        return root;
    }

    @Test public void freePackDownloadsAndLoadsOnTheDecks() {
        View root = open(StoreActivity.SAMPLERS);
        CoreKit.click(root, "Download");
        // Both the stored version and the "In use" label must appear, and only then are decks 0
        // and 1 expected to hold the pack's index.
        CoreKit.waitFor(() -> SampleLibrary.installedVersion(ctx, "starter-kit") == 1 && CoreKit.text(root, "In use") != null);
        assertEquals(SampleLibrary.packIndex("starter-kit"), DjSampler.pack(0));
        assertEquals(SampleLibrary.packIndex("starter-kit"), DjSampler.pack(1));
    }

    @Test public void paidPackAsksToSignInAndStaysLocked() {
        View root = open(StoreActivity.LOOPS);
        CoreKit.click(root, "Buy");
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Sign in to buy"));
        // A refused buy must leave the pack at -1, the installed version a pack with no copy on
        // the phone has.
        assertEquals(-1, SampleLibrary.installedVersion(ctx, "night-loops"));
    }

    @Test public void signedInBuyerGetsTheBuyPage() {
        SampleKit.signUp(ctx, backend, "buyer@example.com");
        View root = open(StoreActivity.LOOPS);
        CoreKit.click(root, "Buy");
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Night Loops \u00b7 $1.99"));
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Open the buy page"));
        assertEquals(-1, SampleLibrary.installedVersion(ctx, "night-loops"));
    }
}
