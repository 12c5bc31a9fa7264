/*
 * Answers a dialog button press by forwarding to one of nine handlers picked by kind. target and
 * argument are stored as Object and cast per case, so each kind needs a matching pair, and a
 * mismatch throws ClassCastException when the button is pressed. Most cases also pass on the
 * dialog and which, so the handler can tell which button was hit.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public final class DialogClickRouter implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DialogClickRouter(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // The raw ArrayList and List casts do not check element types, so a list of the
                // wrong kind fails only inside the handler.
                DjLibraryPane.queueLinksConfirmed((DjLibraryPane) target, (ArrayList) argument, dialog, which);
                break;
            case 1:
                DjLibraryPane.confirmDeleteSelected((DjLibraryPane) target, (List) argument, dialog, which);
                break;
            case 2:
                StoreActivity.onDeleteConfirmed((StoreActivity) target, (StoreActivity.Item) argument, dialog, which);
                break;
            case 3:
                AccountActivity.sendEmailChange((AccountActivity) target, (EditText) argument, dialog, which);
                break;
            case 4:
                DjActivity.samplerBpmConfirm((DjActivity) target, (EditText) argument, dialog, which);
                break;
            case 5:
                ((MainActivity) target).exitConfirmed((androidx.activity.OnBackPressedCallback) argument, dialog, which);
                break;
            case 6:
                ((RoomActivity) target).saveDeviceName((EditText) argument);
                break;
            case 7:
                // target only has to be an Activity here, not a SamplePackActivity.
                SamplePackActivity.openBuyPage((Activity) target, (String) argument, dialog, which);
                break;
            default:
                // Kind 8 and any unlisted value end up here.
                SamplePackActivity.createPackFromName((SamplePackActivity) target, (EditText) argument, dialog, which);
                break;
        }
    }
}
