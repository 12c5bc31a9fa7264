package tech.bellevo.syncwave;

/**
 * AtvRemote's step after a TV could not be resolved: go on with the next one. Runs on the main
 * thread.
 */
final class AtvRemote$2 {
    final AtvRemote remote;

    AtvRemote$2(AtvRemote remote) { this.remote = remote; }

    static void runDeferred(AtvRemote$2 d) { d.remote.resolveFailed(); }
}
