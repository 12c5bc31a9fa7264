/*
 * Dialog button listener that routes a confirm click, with the dialog and button id, to one of
 * four handlers picked by kind. Kind 0 handles file-name entry in DjLibraryPane, 1 TV code entry
 * in RemoteActivity, 2 pack sharing in SamplePackActivity, and any other value preset saving in
 * Subs. The owner, callback and cookie fields are stored untyped and cast per kind, so they must
 * match the handler's types or onClick throws ClassCastException.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
  public final Object callback;
  public final EditText form;
  public final int kind;
  public final Object owner;
  public final Object cookie;

  public DialogConfirmListener(Object owner, EditText form, Object callback,
                        Object cookie, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.form = form;
    this.callback = callback;
    this.cookie = cookie;
  }

  @Override public final void onClick(DialogInterface dialog, int id) {
    switch (kind) {
      case 0:
        DjLibraryPane.onFileNameEntered((DjLibraryPane) owner, form, (File) callback,
            (String) cookie, dialog, id);
        return;
      case 1:
        RemoteActivity.onTvCodeEntered((RemoteActivity) owner, (AtvRemote) callback,
            form, (AtvRemote.Tv) cookie, dialog, id);
         return;
      case 2:
        SamplePackActivity.confirmSharePack((SamplePackActivity) owner, form,
            (DjSampler.CustomPack) callback, (EditText) cookie, dialog, id);
         return;
      default:
        Subs.savePreset((Subs) owner, form, (EqSettings) callback,
            (Runnable) cookie, dialog, id);
    }

  }

  /**
   * Shortcut constructor for the TV code case that fixes kind to 1.
   */
  public DialogConfirmListener(RemoteActivity owner, AtvRemote tv, EditText source,
                        AtvRemote.Tv target) {
    this.kind = 1;
    this.owner = owner;
      this.callback = tv;
      form = source;
      this.cookie = target;
  }
}
