package tech.bellevo.syncwave;

// Runs one of two AddMenu actions for the given names, picked by which.
public final class AddMenuRunnable implements Runnable {
    public final int which;
    public final AddMenu menu;
    public final String[] names;
    public AddMenuRunnable(AddMenu menu, String[] names, int which) { this.which = which; this.menu = menu; this.names = names; }
    @Override
    public void run() {
        // Only 0 marks the names as uploading; every other value finishes the upload for the same
        // array.
        switch (which) {
            case 0: this.menu.markUploading(this.names); return;
            default: this.menu.finishUpload(this.names); return;
        }
    }
}
