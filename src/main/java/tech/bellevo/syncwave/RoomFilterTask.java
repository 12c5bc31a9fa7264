/*
 * Runnable that carries lookup results back to an activity in one of two layouts. Each constructor
 * fixes kind, and run casts the Serializable fields back to the types that constructor stored.
 */
package tech.bellevo.syncwave;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import androidx.appcompat.app.AppCompatActivity;

public final class RoomFilterTask implements Runnable {
    public final int kind;
    public final AppCompatActivity host;
    public final int limit;
    public final boolean flag;
    /**
     * Typed as Serializable so both layouts can share the field: a HashSet for kind 0, a device id
     * String for kind 1.
     */
    public final Serializable ids;
    public final Serializable names;
    public final Serializable tags;
    public final String label;

    public RoomFilterTask(PublicRoomsActivity host, int limit, boolean flag, HashSet ids, ArrayList names, ArrayList tags, String label) {
        this.kind = 0;
        this.host = host; this.limit = limit; this.flag = flag;
        this.ids = ids; this.names = names; this.tags = tags; this.label = label;
    }

    /**
     * Reuses the fields with other meanings: ids holds deviceId, names holds extra, tags holds
     * recoveryPurpose and limit holds tz, and run reads them back in that mapping for
     * checkOneResult.
     */
    public RoomFilterTask(RemoteActivity host, String label, boolean flag, String deviceId, String extra, int tz, String recoveryPurpose) {
        this.kind = 1;
        this.host = host; this.label = label; this.flag = flag;
        this.ids = deviceId; this.names = extra; this.tags = recoveryPurpose;
        this.limit = tz;
    }

    @Override
    public final void run() {
        switch (kind) {
            // These casts to HashSet and ArrayList succeed because the kind 0 constructor accepts
            // only those types.
            case 0: ((PublicRoomsActivity) host).applyLoadResult(limit, flag, (HashSet) ids, (ArrayList) names, (ArrayList) tags, label); break;
            default: RemoteActivity.checkOneResult((RemoteActivity) host, label, flag, (String) ids, (String) names, limit, (String) tags);
        }
    }
}
