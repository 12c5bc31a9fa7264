/*
 * Handles a click on a store item: kind 0 runs the item's action and any other kind deletes it,
 * each through a StoreActivity static method given the activity, the item and the clicked view.
 */
package tech.bellevo.syncwave;

public final  class StoreItemClickListener implements android.view.View.OnClickListener {
    public final int kind; public final StoreActivity activity; public final StoreActivity.Item item;
    public StoreItemClickListener(StoreActivity activity, StoreActivity.Item item, int kind) { this.kind = kind; this.activity = activity; this.item = item; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: StoreActivity.onActionClicked(activity, item, v); break;
            default: StoreActivity.onDeleteClicked(activity, item, v); break;
        }
    }
}
