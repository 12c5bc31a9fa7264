/*
 * Dispatches a dialog button press to one of seven static handlers chosen by kind, passing the
 * three stored objects plus the dialog and button index. The objects are held untyped and cast at
 * dispatch, so each kind must be built with the types its case expects, or the cast throws
 * ClassCastException.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object text;
    public final Object second;
    /**
     * The order here is activity, text, second; the untyped constructor below takes second before
     * text, so moving a call between them swaps the two fields.
     */
    public DialogClickListener(AppCompatActivity act, EditText e, Object obj, int kind) {
        this.kind = kind;
        this.first = act;
        this.text = e;
        this.second = obj;
    }
    @Override
    public final void onClick(DialogInterface d, int i) {
        switch (kind) {
            case 0:
                DjLibraryPane.confirmRenameSession((DjLibraryPane)first, (DjSessions.Session)second, (EditText)text, d, i);
                break;
            // Both text and second are cast to String here, so this kind has to be built with the
            // untyped constructor.
            case 1:
                Menus.removeDevice((Menus)first, (String)second, (String)text, d, i);
                break;
            case 2:
                PlayerPanel.onQualityChosen((PlayerPanel)first, (ArrayList)second, (ArrayList)text, d, i);
                break;
            case 3:
                RemoteActivity.fillWifiConfirm((RemoteActivity)first, (EditText)text, (AtvRemote)second, d, i);
                break;
            case 4:
                SamplePackActivity.renamePack((SamplePackActivity)first, (EditText)text, (DjSampler.CustomPack)second, d, i);
                break;
            case 5:
                SamplePackActivity.saveSoundLabel((SamplePackActivity)first, (DjSampler.PadSpec)second, (EditText)text, d, i);
                break;
            // Kinds 6 and above and any negative kind reach here, where second must also hold an
            // EditText.
            default:
                AccountActivity.savePassword((AccountActivity)first, (EditText)text, (EditText)second, d, i);
                break;
        }
    }
    public DialogClickListener(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.text = obj3;
    }
}
