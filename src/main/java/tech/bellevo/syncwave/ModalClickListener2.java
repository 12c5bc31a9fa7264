/*
 * Handles a click inside a Modal for three screens: picking a DJ skin card, opening remote
 * settings, or choosing a Bluetooth TV. Each constructor takes a distinct parameter order, so the
 * argument types choose the overload, and that overload fixes kind so the casts in onClick match
 * the stored objects.
 */
package tech.bellevo.syncwave;

public final  class ModalClickListener2 implements android.view.View.OnClickListener {
    public final int kind; public final Object owner; public final Modal modal; public final boolean flag; public final Object pack;
    public ModalClickListener2(DjActivity owner, Modal modal, boolean flag, DjSkin.Pack pack) { kind = 0; this.owner = owner; this.modal = modal; this.flag = flag; this.pack = pack; }
    public ModalClickListener2(RemoteActivity owner, boolean flag, Modal modal, BtRemote pack) { this.owner = owner; this.flag = flag; this.modal = modal; this.pack = pack; kind = 1; }
    /**
     * For kind 2 the BtRemote is stored in owner and the BluetoothDevice in pack, so these field
     * names do not describe their roles here.
     */
    public ModalClickListener2(Modal modal, boolean flag, BtRemote owner, android.bluetooth.BluetoothDevice pack) { kind = 2; this.modal = modal; this.flag = flag; this.owner = owner; this.pack = pack; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: DjActivity.onSkinCardPick((DjActivity)owner, modal, flag, (DjSkin.Pack)pack, v); break;
            case 1: RemoteActivity.onSettingsClick((RemoteActivity)owner, flag, modal, (BtRemote)pack, v); break;
            default: RemoteActivity.chooseTvPick(modal, flag, (BtRemote)owner, (android.bluetooth.BluetoothDevice)pack, v); break;
        }
    }
}
