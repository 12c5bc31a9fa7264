package tech.bellevo.syncwave;

import android.view.View;

// Click handler passing a code to the RemoteActivity callback picked by index.
public final class TabClick implements View.OnClickListener {
    public final int index; public final RemoteActivity activity; public final int code;
    public TabClick(RemoteActivity a, int c, int i) { index = i; activity = a; code = c; }

    @Override
    public final void onClick(View v) {
        // The code is fixed per instance and passed along with the clicked view. Index 0 selects
        // onBtNavClick and any other index btRemotePadKeyAt.
        switch (index) {
            case 0: RemoteActivity.onBtNavClick(activity, code, v); break;
            default: RemoteActivity.btRemotePadKeyAt(activity, code, v); break;
        }
    }
}
