/*
 * Delivers an image view and bitmap captured at construction to AddMenu.setThumbBitmap (kind 0), a
 * direct setImageBitmap (kind 1), DjLibraryPane.applyThumb (kind 2), or DjActivity.setSkinBitmap
 * for any other kind.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;
import android.widget.ImageView;

/* Applies a bitmap to an image view; kind picks which class does the work. */
public final class ImageBitmapRunnable implements Runnable {

    public final int kind;

    public final ImageView view;

    public final Bitmap bitmap;

    public ImageBitmapRunnable(ImageView view, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
                AddMenu.setThumbBitmap(view, bitmap);
                return;
        case 1:
                // Kind 1 needs no helper and sets the bitmap on the view directly.
                view.setImageBitmap(bitmap);
                return;
        case 2:
                DjLibraryPane.applyThumb(view, bitmap);
                return;
        default:
                DjActivity.setSkinBitmap(view, bitmap);
                return;
        }
    }
}
