package tech.bellevo.syncwave;

import android.view.View;

/**
 * Click listener for menu and sidebar entries. The id picks one of thirty Menus actions and the
 * clicked view is passed along. Ids 0 to 28 have their own case.
 */
public final class MenusClickRelay implements View.OnClickListener {

    public final int id;
    public final Menus menus;

    public MenusClickRelay(Menus menus, int value) {
        this.id = value;
        this.menus = menus;
    }

    @Override
    public void onClick(View view) {
        // The id is final, so an instance never changes which action it runs.
        switch (id) {
            case 0:
                Menus.leaveRoomFromSidebar(this.menus, view);
                return;
            case 1:
                Menus.openSettings(this.menus, view);
                return;
            case 2:
                Menus.openProfile(this.menus, view);
                return;
            case 3:
                Menus.openLibrary(this.menus, view);
                return;
            case 4:
                Menus.openHistory(this.menus, view);
                return;
            case 5:
                Menus.openQueue(this.menus, view);
                return;
            case 6:
                Menus.openDevices(this.menus, view);
                return;
            case 7:
                Menus.openHelp(this.menus, view);
                return;
            case 8:
                Menus.openAbout(this.menus, view);
                return;
            case 9:
                Menus.openFeedback(this.menus, view);
                return;
            case 10:
                Menus.openAccount(this.menus, view);
                return;
            case 11:
                Menus.openRoomList(this.menus, view);
                return;
            case 12:
                Menus.createRoom(this.menus, view);
                return;
            case 13:
                Menus.joinRoom(this.menus, view);
                return;
            case 14:
                Menus.copyRoomCode(this.menus, view);
                return;
            case 15:
                Menus.shareRoom(this.menus, view);
                return;
            case 16:
                Menus.openInvite(this.menus, view);
                return;
            case 17:
                Menus.toggleMute(this.menus, view);
                return;
            case 18:
                Menus.openEqualizer(this.menus, view);
                return;
            case 19:
                Menus.openTimer(this.menus, view);
                return;
            case 20:
                Menus.openTheme(this.menus, view);
                return;
            case 21:
                Menus.openLanguage(this.menus, view);
                return;
            case 22:
                Menus.openStorage(this.menus, view);
                return;
            case 23:
                Menus.clearCache(this.menus, view);
                return;
            case 24:
                Menus.openPrivacy(this.menus, view);
                return;
            case 25:
                Menus.openTerms(this.menus, view);
                return;
            case 26:
                Menus.signOut(this.menus, view);
                return;
            case 27:
                Menus.openDjMode(this.menus, view);
                return;
            case 28:
                Menus.openRemote(this.menus, view);
                return;
            // Catch-all: an unknown or out-of-range id closes the menu instead of failing. A wrong
            // id therefore shows up only as the menu closing.
            default:
                Menus.closeMenu(this.menus, view);
                return;
        }
    }
}
