/*
 * Binds a row's int index to one of ten Menus actions picked by id: approving or rejecting,
 * playing, deleting or moving queue entries, and acting on devices.
 */
package tech.bellevo.syncwave;

import android.view.View;

import org.json.JSONObject;

public final class MenusIntClick implements View.OnClickListener {

    public final int id;
    public final Menus menus;
    public final int index;

    public MenusIntClick(Menus menus, int i, int value) {
        this.id = value;
        this.menus = menus;
        this.index = i;
    }

    @Override
    public void onClick(View view) {
        // Ids 0 and 1 approve with "end" or "next". Id 2 rejects, with null as the third argument.
        switch (id) {
            case 0:
                this.menus.sug(this.index, "approve", "end");
                return;
            case 1:
                this.menus.sug(this.index, "approve", "next");
                return;
            case 2:
                this.menus.sug(this.index, "reject", null);
                return;
            case 3:
                this.menus.playItem(this.index);
                return;
            case 4:
                // Sends DELETE with an empty JSON body to the path built from the index; for
                // example, index 3 gives "/queue/3", passed through path(). The callback ignores
                // its argument and calls kick() on s().
                this.menus.s().call("DELETE", this.menus.s().path("/queue/" + this.index), new JSONObject(), o -> this.menus.s().kick());
                return;
            case 5:
                // Ids 5 and 6 move the item by -1 and +1 through moveBy.
                this.menus.moveBy(this.index, -1);
                return;
            case 6:
                this.menus.moveBy(this.index, 1);
                return;
            case 7:
                this.menus.s().call("DELETE", this.menus.s().path("/devices/" + this.index), new JSONObject(), o -> this.menus.s().kick());
                return;
            case 8:
                // The index doubles as the device id string: index 4 becomes "4", with the label
                // "Device 4".
                Menus.transferHostTo(this.menus, String.valueOf(this.index), "Device " + this.index, view);
                return;
            default:
                // Default: patches the item's id string with key "play" set to false.
                this.menus.patch(String.valueOf(this.index), "play", false);
                return;
        }
    }
}
