/*
 * Thread factory whose thread-creation routine is fixed by an integer kind chosen at construction.
 */
package tech.bellevo.syncwave;

import java.util.concurrent.ThreadFactory;

public final class BackgroundThreadFactory implements ThreadFactory {
    public final int kind;

    public BackgroundThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override final public Thread newThread(Runnable r) {
        // Kind 0 uses BpmSync.newThread; kind 1 and every other value fall through to
        // YtPrep.newThread.
        switch(this.kind){
            case 0: return BpmSync.newThread(r);
            case 1:
            default:
                return YtPrep.newThread(r);
        }
    }
}
