/*
 * Click listener holding a Menus and a string array. Id 0 calls Menus.openShareApp and any other
 * id calls Menus.copyShareText, each with the same array and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class MenusArrayClick implements View.OnClickListener {

    public final int id;
    public final Menus menus;
    public final String[] texts;

    public MenusArrayClick(Menus menus, String[] texts, int value) {
        this.id = value;
        this.menus = menus;
        this.texts = texts;
    }

    @Override
    public void onClick(View view) {
        switch (id) {
            case 0:
                Menus.openShareApp(this.menus, this.texts, view);
                return;
            default:
                Menus.copyShareText(this.menus, this.texts, view);
                return;
        }
    }
}
