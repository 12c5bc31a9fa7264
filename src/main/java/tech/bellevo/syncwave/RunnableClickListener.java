package tech.bellevo.syncwave;

import android.view.View;

/**
 * Click listener that hands a click together with its runnable to one of
 * several handlers, chosen by index.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int action;
    public final Runnable target;

    public RunnableClickListener(int action, Runnable target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        // Indexes 0 to 4 pick a handler. Any other value, including a negative one, goes to
        // ShareActivity's action job: the runnable itself runs.
        switch (action) {
            case 0 -> Menus.runOnClick(target, v);
            case 1 -> RemoteActivity.rbRockerClick(target, v);
            case 2 -> RemoteActivity.runRbRocker(target, v);
            case 3 -> RemoteActivity.helpButtonClick(target, v);
            case 4 -> RemoteActivity.padBtnClick(target, v);
            default -> target.run();
        }
    }
}
