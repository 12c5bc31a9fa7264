package tech.bellevo.syncwave;

import android.view.View;

/**
 * Click listener for per-row queue and member actions. The index is captured when the listener is
 * built and is not updated if the list changes afterwards.
 */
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
        switch (id) {
            case 0:
                Menus.approveAtEnd(this.menus, this.index, view);
                return;
            case 1:
                Menus.approveNext(this.menus, this.index, view);
                return;
            case 2:
                Menus.rejectRequest(this.menus, this.index, view);
                return;
            case 3:
                Menus.playNow(this.menus, this.index, view);
                return;
            case 4:
                Menus.removeFromQueue(this.menus, this.index, view);
                return;
            case 5:
                Menus.moveUp(this.menus, this.index, view);
                return;
            case 6:
                Menus.moveDown(this.menus, this.index, view);
                return;
            case 7:
                Menus.kickMember(this.menus, this.index, view);
                return;
            case 8:
                Menus.promoteMember(this.menus, this.index, view);
                return;
            // Ids 0 to 8 have their own case, and any other id mutes the member.
            default:
                Menus.muteMember(this.menus, this.index, view);
                return;
        }
    }
}
