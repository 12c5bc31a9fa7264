package tech.bellevo.syncwave;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BtRemote's receiver for Bluetooth discovery and bonding. Each broadcast is handled on the main
 * thread.
 */
final class BtDiscoveryReceiver extends BroadcastReceiver {
    /** Bond state when a broadcast carries none. */
    static final int DEFAULT_VALUE = BluetoothDevice.BOND_NONE;

    final BtRemote remote;
    private final java.util.ArrayDeque<Intent> pending = new java.util.ArrayDeque<>();

    BtDiscoveryReceiver(BtRemote remote) { this.remote = remote; }

    @Override public void onReceive(Context context, Intent intent) {
        synchronized (pending) { pending.add(intent); }
        remote.main.post(() -> runDeferred(this));
    }

    static void runDeferred(BtDiscoveryReceiver r) {
        Intent i;
        synchronized (r.pending) { i = r.pending.poll(); }
        if (i == null) return;
        BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String a = i.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(a)) r.remote.onFound(d);
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(a)) r.remote.onDiscoveryDone();
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(a))
            r.remote.onBond(d, i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, DEFAULT_VALUE));
    }
}
