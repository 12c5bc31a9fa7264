/*
 * Handles a click on an AddMenu row. Kind 0 stores the row's text as the menu's src and redraws
 * the menu, and any other kind toggles preview for that text.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class AddMenuClickRouter implements View.OnClickListener {
    public final int kind;
    public final AddMenu menu;
    public final String text;

    public AddMenuClickRouter(AddMenu menu, String text, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                { menu.src = text; menu.refreshMenu(); }
                break;
            default:
                menu.togglePreview(text);
                break;
        }
    }
}
