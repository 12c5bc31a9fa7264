/*
 * Stores a Menus, a string and a flag, and on click passes them with the clicked view to
 * Menus.toggleDevCard for kind 0 or Menus.togglePlayback for kind 1.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Click listener for Menus; the constructor's parameter order picks the kind. */
public final class MenusClickListener implements View.OnClickListener {

    public final int kind;

    public final Menus menus;

    public final String text;

    public final boolean flag;

    /**
     * Taking the flag before the text is what marks kind 0. The two constructors differ only in
     * parameter order, so swapping the arguments at a call site changes which action runs.
     */
    public MenusClickListener(Menus menus, boolean flag, String text) {
        kind = 0;
        this.menus = menus;
        this.flag = flag;
        this.text = text;
    }

    public MenusClickListener(Menus menus, String text, boolean flag) {
        kind = 1;
        this.menus = menus;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                {
                    boolean flag = this.flag;
                    Menus.toggleDevCard(v, this.text, menus, flag);
                    return;
                }
            default:
                {
                    String text = this.text;
                    boolean flag = this.flag;
                    Menus.togglePlayback(v, text, menus, flag);
                    return;
                }
        }
    }
}
