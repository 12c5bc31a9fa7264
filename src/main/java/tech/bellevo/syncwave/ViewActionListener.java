/*
 * Click listener that passes a stored flag and the clicked view to one handler chosen by kind: 0
 * the Menus sync toggle, 1 Subs auto-drop, 2 the DjActivity zoom key, and any other value
 * SamplePackActivity.runUnlessSelected. action is cast per kind, so it must match.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class ViewActionListener implements View.OnClickListener {
  public final int kind;
  public final Object action;
  public final boolean args;

  public ViewActionListener(int kind, Object action, boolean args) {
    this.kind = kind;
    this.action = action;
    this.args = args;
  }

  @Override public final void onClick(View v) {
    switch (kind) {
      case 0: {
        Menus.toggleSyncClicks(((Menus) action), args, v);
        return;
      }
      case 1:
      Subs.setAutoDrop(((Subs) action), args, v);
        return;
      case 2:
    DjActivity.onZoomKeyTap((DjActivity) action, args, v);
        return;
      default: {
        SamplePackActivity.runUnlessSelected(args, ((Runnable) action), v);
      }
    }


  }

  /**
   * Fixes kind 3 for the Runnable case.
   */
  public ViewActionListener(boolean args, Runnable action) {
    this.kind = 3;
    this.args = args;
    this.action = action;
  }
}
