package tech.bellevo.syncwave;

/** {@link Runnable} that delegates to one {@link MainActivity} method,
 * chosen by {@code kind}. */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity outer;
    public final int kind;

    public MainActivityRunnable(MainActivity outer, int kind) {
        this.outer = outer; this.kind = kind;
    }

    @Override public void run() {
        // Kinds 0 to 2 are explicit. Every other value, including negatives, starts the local DJ.
        switch (kind) {
            case 0: outer.retryCreateDj(); return;
            case 1: outer.playerSheet(); return;
            case 2: outer.build(); return;
            default: outer.createLocalDjRoom(); return;
        }
    }
}
