/*
 * Defers a static call that takes a target, an int and a boolean. Kind 0 calls
 * Deck.updateSampleEditor, 1 HostLibraryFill.fillFromLibrary, and any other kind
 * RemoteActivity.Touchpad.sendKeyRepeat with a BtRemote target.
 */
package tech.bellevo.syncwave;

/** {@link Runnable}s that all reduce to a static call with the target,
 * one int and one boolean argument. */
public final class FlagRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final boolean flag;

    public FlagRunnable2(Object target, int arg, boolean flag, int kind) {
        this.kind = kind; this.target = target; this.arg = arg; this.flag = flag;
    }

    @Override public void run() {
        switch (kind) {
            // This handler takes the flag before the int.
            case 0: DjActivity.Deck.updateSampleEditor((DjActivity.Deck) target, flag, arg); return;
            case 1: HostLibraryFill.fillFromLibrary((RoomSession) target, arg, flag); return;
            default: RemoteActivity.Touchpad.sendKeyRepeat((BtRemote) target, arg, flag); return;
        }
    }

    /**
     * The Deck-typed form, with flag before arg, fixes kind 0.
     */
    public FlagRunnable2(DjActivity.Deck target, boolean flag, int arg) {
        this.kind = 0; this.target = target; this.flag = flag; this.arg = arg;
    }
}
