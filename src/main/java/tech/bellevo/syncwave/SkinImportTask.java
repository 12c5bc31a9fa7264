package tech.bellevo.syncwave;

import android.content.Context;

// Runnable reporting a skin import result to SkinImportActivity; the outcome is picked by index.
public final class SkinImportTask implements Runnable {
    public final SkinImportActivity activity; public final Context context;
    public final String name; public final int index;
    public SkinImportTask(SkinImportActivity a, Context c, String n, int i) {
        activity = a; context = c; name = n; index = i;
    }
    @Override public void run() {
        // Index 0 wears the imported skin (name is its id); every other value reports the failure
        // (name is the reason). Both close the activity.
        switch (index) {
            case 0: DjSkin.use(context, name); App.toast(context, "Skin added: " + DjSkin.name(context, name)); activity.finish(); break;
            default: App.toast(context, "Couldn't add the skin: " + name); activity.finish(); break;
        }
    }
}
