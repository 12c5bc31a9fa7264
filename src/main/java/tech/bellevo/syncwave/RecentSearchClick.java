/*
 * Click listener for one row of the recent-searches popup. It holds the search field, the popup,
 * the pick callback and the row's string, and routes a tap to onSearchClick for id 0 or to
 * onDeleteClick for any other id.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;

public final class RecentSearchClick implements View.OnClickListener {

    public final int id;
    public final EditText editText;
    public final android.widget.ListPopupWindow listPopupWindow;
    public final RecentSearches.Pick pick;
    /**
     * The row's saved search text, fixed per listener, so each row needs its own instance.
     */
    public final String str;

    public RecentSearchClick(EditText editText, android.widget.ListPopupWindow listPopupWindow, RecentSearches.Pick pick, String str, int value) {
        this.id = value;
        this.editText = editText;
        this.listPopupWindow = listPopupWindow;
        this.pick = pick;
        this.str = str;
    }

    @Override
    public void onClick(View view) {
        switch (id) {
            case 0:
                RecentSearches.Rows.onSearchClick(this.editText, this.listPopupWindow, this.pick, this.str, view);
                return;
            default:
                RecentSearches.Rows.onDeleteClick(this.editText, this.listPopupWindow, this.pick, this.str, view);
                return;
        }
    }
}
