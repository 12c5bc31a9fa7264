/*
 * Turns a click on an AddMenu button into one of three actions, chosen by the kind fixed at
 * construction. Only the archive-back action gets the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

// One click listener for AddMenu's buttons, dispatching on kind.
public final class AddMenuClick implements View.OnClickListener {
    public final int kind;
    public final AddMenu menu;

    public AddMenuClick(AddMenu menu, int kind) { this.kind = kind; this.menu = menu; }

    @Override
    public final void onClick(View v) {
        // Kind 0 picks files and kind 1 submits. Any other value, not only 2, goes back from the
        // archive.
        switch (kind) {
            case 0: menu.act.pickFiles(); return;
            case 1: menu.submit(); return;
            default: menu.backFromArchive(v); return;
        }
    }
}
