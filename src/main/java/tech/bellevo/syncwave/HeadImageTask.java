/*
 * Carries an art bitmap and its key into a later run and hands them to Head. Kind 0 calls
 * publishArtBitmapOnMain, and any other kind calls publishArtBitmap. All fields are final, so the
 * values are fixed when the task is created.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;

public final class HeadImageTask implements Runnable {
    public final DjActivity.Head head;
    public final Bitmap bitmap;
    public final String key;
    public final int kind;

    public @Override
    void run() {
        switch (kind) {
            case 0:
                DjActivity.Head.publishArtBitmapOnMain(head, key, bitmap);
                return;
            default: {
                DjActivity.Head.publishArtBitmap(head, key, bitmap);
            }
        }
    }

    public HeadImageTask(DjActivity.Head head, String str, Bitmap bitmap, int i) {
        this.kind = i;
        this.head = head;
        this.key = str;
        this.bitmap = bitmap;
    }
}
