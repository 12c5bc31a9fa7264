/*
 * Runnable that later calls one RemoteActivity pairing step with two stored strings: kind 0 calls
 * callPair, 1 calls pairReply, and anything else calls pairWebResult. The constructor's files
 * argument becomes href and s becomes arg.
 */
package tech.bellevo.syncwave;

public final class RemoteStringTask implements Runnable {
  public final String arg;
  public final RemoteActivity callback;
  public final String href;
  public final int kind;

  public RemoteStringTask(RemoteActivity callback, String files, String s, int kind) {
    this.kind = kind;
    this.callback = callback;
    href = files;
    arg = s;
  }


  @Override public final void run() {
    switch (kind) {
      case 0:
        RemoteActivity.callPair(callback, href, arg);
        return;
      case 1:
        RemoteActivity.pairReply(callback, href, arg);
        return;
      default:
        RemoteActivity.pairWebResult(callback, href, arg);

    }
  }
}
