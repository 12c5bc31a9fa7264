package tech.bellevo.syncwave;

import android.view.View;

// One click listener for AddMenu's buttons, dispatching on kind.
public final class AddMenuClick implements View.OnClickListener {
    public final int kind;
    public final AddMenu menu;

    public AddMenuClick(AddMenu menu, int kind) { this.kind = kind; this.menu = menu; }

    @Override
    public final void onClick(View v) {
        // Kind 0 and kind 1 each have their own handler. Any other value runs backFromArchive.
        switch (kind) {
            case 0: AddMenu.pickFilesClick(menu, v); return;
            case 1: AddMenu.submitFromButton(menu, v); return;
            default: AddMenu.backFromArchive(menu, v); return;
        }
    }
}
