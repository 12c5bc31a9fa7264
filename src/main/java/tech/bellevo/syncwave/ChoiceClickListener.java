/*
 * Routes a dialog button press to one of two static handlers, passing the stored target, the
 * stored code, the dialog and the pressed button index.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final int code;
    public ChoiceClickListener(Object target, int code, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
    }
    @Override
    public final void onClick(DialogInterface d, int i) {
        switch (kind) {
            case 0:
                DjActivity.Deck.onLoopDropConfirm((DjActivity.Deck)target, code, d, i);
                break;
            // Every kind but 0 treats target as Menus, so the cast throws ClassCastException when
            // another type was stored.
            default:
                Menus.deletePlaylist((Menus)target, code, d, i);
                break;
        }
    }
}
