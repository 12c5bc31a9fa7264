/*
 * Routes a dialog's dismissal to one of several activity callbacks, chosen by the `kind` fixed at
 * construction. Kinds 0 to 3 each go to a specific activity, and any other value goes to the
 * TvActivity handler.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

// One dismiss listener; `kind` selects which host method receives the captured value and the dismissed dialog.
public final class DismissDispatcher implements DialogInterface.OnDismissListener {

    public final int kind;

    public final androidx.appcompat.app.AppCompatActivity host;

    public final Object payload;

    /**
     * Host and payload must match the types the chosen kind casts them to, or onDismiss throws
     * ClassCastException.
     */
    public DismissDispatcher(androidx.appcompat.app.AppCompatActivity host, Object payload, int kind) { this.kind = kind; this.host = host; this.payload = payload; }

    @Override public void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0: RemoteActivity.chooseTvDismiss((RemoteActivity) host, (Modal) payload, d); break;
            case 1: DjActivity.onTempoCard((DjActivity) host, (Runnable[]) payload, d); break;
            case 2: ((MainActivity) host).saveNameOnDismiss((EditText) payload, d); break;
            // Kind 3 reads the payload as a one-slot flag: the splash activity finishes only if
            // slot 0 is still false when the dialog is dismissed.
            case 3: if (!((boolean[]) payload)[0]) ((SplashActivity) host).finish(); break;
            default: TvActivity.onMyTvDismiss8((TvActivity) host, (Dialog) payload, d); break;
        }
    }
}
