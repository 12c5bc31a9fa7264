/*
 * Turns a view click into a call on the stored AddMenu, handing over the stored JSON item, the
 * boolean and the clicked view, with kind choosing which of two methods runs.
 */
package tech.bellevo.syncwave;

import android.view.View;

import org.json.JSONObject;

public final class AddMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final AddMenu menu;
    public final JSONObject item;
    public final boolean flag;
    public AddMenuClickListener(AddMenu m, JSONObject o, boolean b, int kind) {
        this.kind = kind;
        this.menu = m;
        this.item = o;
        this.flag = b;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                menu.addResultToQueue(item, flag, v);
                break;
            // Any kind other than 0, negative values included, lands here, so only kind 0 queues
            // the item instead of playing it.
            default:
                menu.playResultNow(item, flag, v);
                break;
        }
    }
}
