/*
 * Receives the string chosen in a Modal.Picked prompt and hands it, with the captured items list
 * and flag, to a static handler on the host activity. Kind 0 goes to DjActivity.onChooseSession
 * and every other kind to RemoteActivity.onFacetPicked.
 */
package tech.bellevo.syncwave;

import java.util.ArrayList;
import java.util.List;

/** Routes Modal.Picked choice to either DjActivity.onChooseSession or RemoteActivity.onFacetPicked. */
public final class PickedRouter implements Modal.Picked {
    public final int kind;
    /**
     * For kind 0 this must be a DjActivity and otherwise a RemoteActivity, or the cast in got
     * throws ClassCastException.
     */
    public final androidx.appcompat.app.AppCompatActivity host;
    public final List items;
    public final boolean flag;

    public PickedRouter(androidx.appcompat.app.AppCompatActivity host, List items, boolean flag, int kindOrdinal) {
        this.kind = kindOrdinal;
        this.host = host;
        this.items = items;
        this.flag = flag;
    }

    @Override public void got(String choice) {
        switch (kind) {
            case 0:
                DjActivity.onChooseSession((DjActivity) host, items, flag, choice);
                break;
            default:
                // Items is cast to a raw ArrayList here, so for any non-zero kind the list passed
                // in must be an ArrayList.
                RemoteActivity.onFacetPicked((RemoteActivity) host,
                        (ArrayList) items, flag, choice);
                break;
        }
    }
}
