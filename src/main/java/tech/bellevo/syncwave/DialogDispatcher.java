/*
 * Routes one dialog button click to one of several static handlers chosen by kind, passing along
 * target, the dialog and the clicked button index. Each case casts target to the type its handler
 * expects, so a kind paired with the wrong target type only fails, with a ClassCastException, when
 * the button is clicked.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogDispatcher implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Menus.deleteRoomRequest((Menus) target, dialog, which);
                break;
            case 1:
                RemoteActivity.onTvCodeCancel((AtvRemote) target, dialog, which);
                break;
            case 2:
                SampleComposer.onKeepChoice((SampleComposer.Keep) target, dialog, which);
                break;
            case 3:
                DjActivity.onGeneralDialogChoice((DjActivity) target, dialog, which);
                break;
            case 4:
                FloatingPlayer.askPermission((RoomActivity) target);
                break;
            case 5:
                SamplePackActivity.chooseBundleFile((SamplePackActivity) target, dialog, which);
                break;
            case 6:
                SamplePackActivity.openAccountForBuy((Activity) target, dialog, which);
                break;
            case 7:
                TvActivity.onAskPinChosen((TvActivity) target, dialog, which);
                break;
            // Any kind outside 0 to 7 lands here and expects target to be an ArrayList.
            default:
                TvActivity.onChannelOption((ArrayList) target, dialog, which);
                break;
        }
    }

}
