/*
 * Runnable that loads an image into an ImageView: kind 0 uses AddMenu.loadThumb and any other kind
 * uses Thumbs.load, which take the source and view in opposite argument order.
 */
package tech.bellevo.syncwave;

import android.widget.ImageView;

public final class ImageLoadTask implements Runnable {
    public final int kind;
    public final String source;
    public final ImageView view;

    public ImageLoadTask(String str, ImageView imageView, int i) {
        this.kind = i;
        this.source = str;
        this.view = imageView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AddMenu.loadThumb(this.source, this.view);
                return;
            default:
                Thumbs.load(this.view, this.source);
                return;
        }
    }
}
