/*
 * Wraps a RemoteServer.CodeListener and a code string as a Runnable. Kind 0 calls
 * RemoteServer.deliverCode and any other kind calls notifyCode, each with the same listener and
 * code.
 */
package tech.bellevo.syncwave;

public final  class CodeRunnable implements Runnable {
    public final int kind; public final RemoteServer.CodeListener listener; public final String code;
    public CodeRunnable(RemoteServer.CodeListener listener, String code, int kind) { this.kind = kind; this.listener = listener; this.code = code; }
    @Override public final void run() {
        switch (kind) {
            case 0: RemoteServer.deliverCode(listener, code); break;
            default: RemoteServer.notifyCode(listener, code); break;
        }
    }
}
