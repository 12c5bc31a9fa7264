/*
 * Adapts one TextView.OnEditorActionListener to many screens: kind picks the static handler that
 * receives the editor action, and target is cast to the type that handler expects. The handler's
 * boolean is returned as the listener's result. If kind and target don't match, the first action
 * throws ClassCastException. Any kind outside 0 to 8 falls to the default branch.
 */
package tech.bellevo.syncwave;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionDispatcher implements TextView.OnEditorActionListener {
    public final Object target;
    public final int kind;

    public EditorActionDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.kind) {
            case 0:
                return AddMenu.onSearchEditorAction((AddMenu) this.target, view, actionId, event);
            case 1:
                return DjLibraryPane.onUrlEditorAction((DjLibraryPane) this.target, view, actionId, event);
            case 2:
                return LibraryPane.onSearchAction((LibraryPane) this.target, view, actionId, event);
            case 3:
                return SongPicker.handleEditorAction((SongPicker) this.target, view, actionId, event);
            case 4:
                return MainActivity.runOnJoinEditorAction((TextRunnable) this.target, view, actionId, event);
            case 5:
                return MainActivity.runOnEditorAction((TextRunnable) this.target, view, actionId, event);
            case 6:
                // View, action id and key event are not passed on here; every editor action
                // triggers searchNow, and its result is returned.
                return ((PublicRoomsActivity) this.target).searchNow();
            case 7:
                return RemoteActivity.padTabKey((RemoteActivity) this.target, view, actionId, event);
            case 8:
                return RemoteActivity.autoSubmitKey((Runnable) this.target, view, actionId, event);
            default:
                return RemoteActivity.btKeyboardKey((MultiCallRunnable) this.target, view, actionId, event);
        }
    }
}
