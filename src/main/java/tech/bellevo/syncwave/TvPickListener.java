/*
 * Serves both picker callbacks of a TvActivity dialog: a single string pick goes to
 * onPickHomeChosen and a set of strings goes to onPickChannelsSelected, each passed the activity
 * and the dialog.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;

import java.util.Set;

public final class TvPickListener implements Modal.Picked, Modal.Saved {
  public final TvActivity activity;
  public final Dialog dialog;

  public TvPickListener(TvActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void got(String pick) {
    TvActivity.onPickHomeChosen(activity, dialog, pick);
  }

  @Override
  public void got(Set<String> pick) {
    TvActivity.onPickChannelsSelected(activity, dialog, pick);
  }
}
