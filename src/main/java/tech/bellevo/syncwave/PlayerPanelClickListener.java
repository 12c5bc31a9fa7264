/*
 * Maps each player-panel control to one PlayerPanel action by a per-button code. Most codes call
 * an action method with the clicked view. A few call view-less methods such as openQueue,
 * pickQuality or closeAmOverlay. Some actions have two codes: 17 and 19 both call closeAmOverlay,
 * and 20 and the default both call coverFullscreenAction. Any unlisted code, including negatives,
 * therefore runs coverFullscreenAction.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class PlayerPanelClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerPanel panel;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                panel.pipeAction(view);
                return;
            case 1:
                // Skips PlayerPanel's own methods and asks its act field to open the "sleep"
                // sub-screen, with null as the second argument.
                panel.act.openSub("sleep", null);
                return;
            case 2:
                panel.muteAction(view);
                return;
            case 3:
                panel.styleAction(view);
                return;
            case 4:
                panel.fitAction(view);
                return;
            case 5:
                panel.autoMixAction(view);
                return;
            case 6:
                panel.openQueue();
                return;
            case 7:
                panel.showGuidePopup();
                return;
            case 8:
                panel.videoToggleAction(view);
                return;
            case 9:
                panel.timeLeftAction(view);
                return;
            case 10:
                panel.pickQuality();
                return;
            case 11:
                panel.seekBackAction(view);
                return;
            case 12:
                panel.playPauseAction(view);
                return;
            case 13:
                panel.seekFwdAction(view);
                return;
            case 14:
                panel.shuffleAction(view);
                return;
            case 15:
                panel.repeatAction(view);
                return;
            case 16:
                panel.eqAction(view);
                return;
            case 17:
                panel.closeAmOverlay();
                return;
            case 18:
                panel.coverTapAction(view);
                return;
            case 19:
                panel.closeAmOverlay();
                return;
            case 20:
                panel.coverFullscreenAction(view);
                return;
            case 21:
                panel.removeNextAction(view);
                return;
            case 22:
                panel.toggleAmOverlay();
                return;
            case 23:
                panel.syncAction(view);
                return;
            // Reached by 24 and every code outside 0 to 23, so adding a button needs a new case
            // before this one, or it will run coverFullscreenAction.
            default:
                panel.coverFullscreenAction(view);
        }
    }

    public PlayerPanelClickListener(PlayerPanel playerPanel, int i) {
        this.kind = i;
        this.panel = playerPanel;
    }
}
