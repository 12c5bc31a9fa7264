package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/** Imports the skin file passed in the intent's data and switches to it. */
public final class SkinImportActivity extends Activity {

    /** True while the buy prompt of a paid "skin_import" rule shows on this screen. */
    private boolean prompting;

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The screen gets the focus back once the prompt is gone.
        if (focused && prompting) finish();
    }

    @Override protected void onStop() {
        super.onStop();
        // The prompt led to the sign-in screen or the buy page.
        if (prompting) finish();
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Uri uri = getIntent().getData();
        // Without a data URI there is nothing to import, so the activity closes without showing
        // anything.
        if (uri == null) { finish(); return; }
        if (!Access.allow(this, "skin_import")) {
            // A feature that is off only toasts; a paid one shows its buy prompt on this screen,
            // which then closes with the prompt.
            if (Access.visible(this, "skin_import")) prompting = true; else finish();
            return;
        }
        // The worker thread and its UI callbacks hold the application context rather than this
        // activity.
        Context ctx = getApplicationContext();
        new Thread(() -> runImport(this, ctx, uri), "sw-skin-import").start();
    }

    /** Worker body: imports the skin, then switches to it (or tells why not) and closes. */
    static void runImport(SkinImportActivity a, Context ctx, Uri uri) {
            try {
                String id = DjSkin.importFile(ctx, uri);
                a.runOnUiThread(() -> {
                    DjSkin.use(ctx, id);
                    App.toast(ctx, "Skin added: " + DjSkin.name(ctx, id));
                    a.finish();
                });
            } catch (Exception e) {
                // Exceptions with no message still get a readable reason in the toast.
                String msg = e.getMessage() != null ? e.getMessage() : "that file can't be read";
                a.runOnUiThread(() -> { App.toast(ctx, "Couldn't add the skin: " + msg); a.finish(); });
            }
    }
}
