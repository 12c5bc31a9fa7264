/*
 * Defers one of four DjActivity load steps to a later run, chosen by kind, each receiving the
 * stored number, file, label and activity in that order. All fields are final, so running the same
 * instance twice repeats the identical call.
 */
package tech.bellevo.syncwave;

import java.io.File;

public final class DjActivityRunnable2 implements Runnable {
    public final int kind;
    public final DjActivity activity;
    public final File file;
    public final String label;
    public final int number;
    public DjActivityRunnable2(DjActivity a, File f, String l, int n, int kind) {
        this.kind = kind;
        this.activity = a;
        this.file = f;
        this.label = l;
        this.number = n;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DjActivity.loadDownloadToDeck2(number, file, label, activity);
                break;
            case 1:
                DjActivity.runLoadDownloadToDeck(number, file, label, activity);
                break;
            case 2:
                DjActivity.loadDownloadToDeckStep(number, file, label, activity);
                break;
            // Kinds above 2 and negative kinds all run loadDownloadToDeckFrom.
            default:
                DjActivity.loadDownloadToDeckFrom(number, file, label, activity);
                break;
        }
    }
}
