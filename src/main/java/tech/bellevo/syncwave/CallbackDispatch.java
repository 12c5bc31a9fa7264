/*
 * Wraps a target, one argument and a kind into a Runnable, so a single class can carry many
 * different deferred calls. When it runs, it casts target and arg to the types the chosen case
 * expects and forwards them. The constructor only stores the values, so a kind that does not match
 * the objects passed in shows up as a ClassCastException when run executes, not earlier. Cases 0
 * to 2 report an account call's outcome to an Account.Done, and the rest hand the argument to a
 * UI, network or audio helper.
 */
package tech.bellevo.syncwave;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

// Posted task delivering one argument to a target; kind picks the method.
public final class CallbackDispatch implements Runnable {
    public final int kind;
    public final Object target, arg;
    public CallbackDispatch(Object target, Object arg, int kind) { this.kind = kind; this.target = target; this.arg = arg; }
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Kind numbers are set by the callers that build these tasks; any kind above 28, or any
        // negative kind, goes to the default case.
        switch (kind) {
            case 0: ((Account.Done) target).ok(arg); break;
            // Only the API exception's message is passed on, so the Done receives a string rather
            // than the exception itself.
            case 1: ((Account.Done) target).error(((Api.ApiException) arg).getMessage()); break;
            // A failure with no message yields just "No connection"; a failure with message
            // "timeout" yields "No connection: timeout".
            case 2: ((Account.Done) target).error(((Exception) arg).getMessage() == null ? "No connection" : "No connection: " + ((Exception) arg).getMessage()); break;
            case 3: AddMenu.setPhoneHits((AddMenu) target, (List) arg); break;
            case 4: AppConfig.reach((Context) target, (Consumer) arg); break;
            case 5: AtvRemote.sendBytesQuietly((OutputStream) target, (byte[]) arg); break;
            case 6: AtvRemote.connectTo((AtvRemote) target, (AtvRemote.Tv) arg); break;
            case 7: AtvRemote.askForCode((AtvRemote.CodeAsk) target, (AtvRemote.Tv) arg); break;
            case 8: AtvRemote.Discovery.handleServiceFound((AtvRemote.Discovery) target, (NsdServiceInfo) arg); break;
            case 9: AtvRemote.Resolver.handleServiceResolved((AtvRemote.Resolver) target, (NsdServiceInfo) arg); break;
            case 10: BtRemote.closeHidProxy((BtRemote) target, (BluetoothHidDevice) arg); break;
            case 11: BtRemote.Client.runAppStatusChange((BtRemote.Client) target, (BluetoothDevice) arg); break;
            // The file is deleted before the modal is dismissed, and the boolean from delete is
            // not checked, so the modal closes whatever that result is.
            case 12: ((File) target).delete(); ((Modal) arg).dismiss(); break;
            case 13: DjActivity.Deck.showEditSummary((TextView) target, (SampleEditor.Edit) arg); break;
            case 14: DjEngine.showRecordToast((DjEngine) target, (String) arg); break;
            case 15: DjLibraryPane.showUploadError((DjLibraryPane) target, (Exception) arg); break;
            case 16: ((DjRecorder) target).writeLoop((DjRecorder.Sink) arg); break;
            case 17: ((LanUdp.Listener) target).runReceiveLoop((LanUdp.Found) arg); break;
            case 18: LibraryPane.loadArchiveFiles((LibraryPane) target, (JSONObject) arg); break;
            case 19: LibraryPane.onLoaded((LibraryPane) target, (List) arg); break;
            case 20: LibraryPane.showOpenError((LibraryPane) target, (Exception) arg); break;
            case 21: ((LocalHub) target).acceptLoop((ServerSocket) arg); break;
            case 22: ((LocalHub) target).serve((Socket) arg); break;
            case 23: Menus.refreshDeveloper((Menus) target, (Developer.Info) arg); break;
            case 24: Menus.maybeOpenAppSettings((Menus) target, (String[]) arg); break;
            case 25: MiniPlayerBar.hideRoomCard((MiniPlayerBar) target, (String) arg); break;
            case 26: ((RadarActivity) target).bleFound((BleBeacon.Found) arg); break;
            case 27: ((RadarActivity) target).setStatus((String) arg); break;
            case 28: ((RadarActivity) target).roomOnUi((LanScan.Room) arg); break;
            default: RemoteActivity.onTvAsk((RemoteActivity) target, (AtvRemote.Tv) arg); break;
        }
    }
}
