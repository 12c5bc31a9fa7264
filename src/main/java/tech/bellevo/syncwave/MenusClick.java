/*
 * Holds a Menus instance and a string key fixed at construction. On click it passes both, plus the
 * clicked view, to one of six static Menus handlers.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener carrying one captured string into Menus' handlers, dispatching on kind.
public final class MenusClick implements View.OnClickListener {
  public final int kind;
  public final Menus menus;
  public final String key;

  public MenusClick(Menus menus, String key, int kind) { this.kind = kind; this.menus = menus; this.key = key; }

  @Override
  public final void onClick(View v) {
    // Kinds 0 to 4 open a drawer tab, copy an address, copy a link, share session text or identify
    // a device. Any other value forgets the device.
    switch (kind) {
      case 0: Menus.openDrawerTab(menus, key, v); return;
      case 1: Menus.copyAddress(menus, key, v); return;
      case 2: Menus.copyLink(menus, key, v); return;
      case 3: Menus.shareSessionText(menus, key, v); return;
      case 4: Menus.identifyDevice(menus, key, v); return;
      default: Menus.forgetDevice(menus, key, v); return;
    }
  }
}
