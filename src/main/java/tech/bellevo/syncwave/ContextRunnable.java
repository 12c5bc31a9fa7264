package tech.bellevo.syncwave;

import android.content.Context;

/**
 * Kind 0 signs out, 1 refreshes AppConfig in the background, and any other value runs
 * Developer.fetchAndStore. Each is passed runnable.
 */
public final  class ContextRunnable implements Runnable {
    public final int kind; public final Context context; public final Runnable runnable;
    public ContextRunnable(Context context, Runnable runnable, int kind) { this.kind = kind; this.context = context; this.runnable = runnable; }
    @Override public final void run() {
        switch (kind) {
            case 0: Account.signOut(context, runnable); break;
            case 1: AppConfig.refresh(context, runnable); break;
            default: Developer.fetchAndStore(context, runnable); break;
        }
    }
}
