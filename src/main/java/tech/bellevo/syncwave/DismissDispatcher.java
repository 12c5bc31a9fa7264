package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

// One dismiss listener; `kind` selects which host method receives the captured value and the dismissed dialog.
public final class DismissDispatcher implements DialogInterface.OnDismissListener {

    public final int kind;

    public final e.o_2 host;

    public final Object payload;

    /**
     * Payload type depends on kind: Modal, Runnable[], EditText, boolean[], and Dialog for 4 or
     * any other value. Host must be the matching activity, or the casts throw.
     */
    public DismissDispatcher(e.o_2 host, Object payload, int kind) { this.kind = kind; this.host = host; this.payload = payload; }

    @Override public void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0: RemoteActivity.chooseTvDismiss((RemoteActivity) host, (Modal) payload, d); break;
            case 1: DjActivity.onTempoCard((DjActivity) host, (Runnable[]) payload, d); break;
            case 2: MainActivity.onNameDialogDismiss((MainActivity) host, (EditText) payload, d); break;
            case 3: SplashActivity.onBlockedDismissed((SplashActivity) host, (boolean[]) payload, d); break;
            default: TvActivity.onMyTvDismiss8((TvActivity) host, (Dialog) payload, d); break;
        }
    }
}
