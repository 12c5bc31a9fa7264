/*
 * Modal.Picked callback that passes the picked key, the DjActivity and a stored boolean flag to a
 * static handler. Kind 0 goes to onQuantChosen and any other kind to onPickedFlag, both called
 * with the key first.
 */
package tech.bellevo.syncwave;

public final class DjPickedCallback implements Modal.Picked {
    public final int kind;
    public final DjActivity activity;
    public final boolean flag;

    public DjPickedCallback(DjActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void got(String key) {
        switch (kind) {
            case 0:
                DjActivity.onQuantChosen(key, activity, flag);
                break;
            default:
                DjActivity.onPickedFlag(key, activity, flag);
                break;
        }
    }
}
