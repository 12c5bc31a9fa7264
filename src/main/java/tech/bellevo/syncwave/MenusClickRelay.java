/*
 * Maps one of thirty menu button ids to an action on the owning Menus or its act field. The
 * actions open named menus or sub-screens, start AccountActivity or RemoteActivity, leave the
 * room, sign out, or open server pages. Several ids share an action, so an id identifies a button,
 * not a distinct behaviour.
 */
package tech.bellevo.syncwave;

import android.content.Intent;
import android.view.View;

public final class MenusClickRelay implements View.OnClickListener {

    public final int id;
    public final Menus menus;

    public MenusClickRelay(Menus menus, int value) {
        this.id = value;
        this.menus = menus;
    }

    @Override
    public void onClick(View view) {
        // Ids 2 and 10 both open AccountActivity. Ids 11, 12, 13 and 20 all call exitToStart, and
        // 21, 22 and 23 all open app settings through Perms.
        switch (id) {
            case 0:
                this.menus.leaveRoom();
                return;
            case 1:
                this.menus.act.openMenu("permissions");
                return;
            case 2:
                this.menus.act.startActivity(new Intent(this.menus.act, AccountActivity.class));
                return;
            case 3:
                this.menus.act.openMenu("library");
                return;
            case 4:
                this.menus.act.openMenu("history");
                return;
            case 5:
                this.menus.act.openMenu("queue");
                return;
            case 6:
                // openSub receives null as its second argument for every sub-screen opened here.
                this.menus.act.openSub("devices", null);
                return;
            case 7:
                this.menus.act.openSub("guide", null);
                return;
            case 8:
                this.menus.act.openMenu("developer");
                return;
            case 9:
                this.menus.act.openMenu("bug");
                return;
            case 10:
                this.menus.act.startActivity(new Intent(this.menus.act, AccountActivity.class));
                return;
            case 11:
                this.menus.act.exitToStart();
                return;
            case 12:
                this.menus.act.exitToStart();
                return;
            case 13:
                this.menus.act.exitToStart();
                return;
            case 14:
                // Copies the room id with the message "Code copied". roomId is read from s() at
                // click time, not when the listener was built.
                this.menus.copy(this.menus.s().roomId, "Code copied");
                return;
            case 15:
                this.menus.act.openMenu("share");
                return;
            case 16:
                this.menus.act.openMenu("room");
                return;
            case 17:
                this.menus.act.player.muteAction(view);
                return;
            case 18:
                this.menus.act.openSub("eq", null);
                return;
            case 19:
                this.menus.act.openSub("sleep", null);
                return;
            case 20:
                this.menus.act.exitToStart();
                return;
            case 21:
                Perms.appSettings(this.menus.act);
                return;
            case 22:
                Perms.appSettings(this.menus.act);
                return;
            case 23:
                Perms.appSettings(this.menus.act);
                return;
            case 24:
                // The page name is appended directly to Prefs.server with no slash inserted, so
                // the server string must supply any trailing slash itself.
                this.menus.openExternalBrowser(Prefs.server(this.menus.act) + "privacy.html");
                return;
            case 25:
                this.menus.openExternalBrowser(Prefs.server(this.menus.act) + "terms.html");
                return;
            case 26:
                // When sign-out finishes, the callback re-renders the menu with true, reading
                // menus.act at the moment it runs.
                Account.signOut(this.menus.act, () -> this.menus.act.renderMenu(true));
                return;
            case 27:
                this.menus.act.openFromDrawer("dj");
                return;
            case 28:
                this.menus.act.startActivity(new Intent(this.menus.act, RemoteActivity.class));
                return;
            // Id 29 and any id outside 0 to 28 close the menu.
            default:
                this.menus.act.closeMenu();
                return;
        }
    }
}
