package tech.bellevo.syncwave;

/**
 * AtvRemote's step after a TV could not be resolved: go on with the next one. Runs on the main
 * thread.
 */
final class AtvResolveFailed {
    final AtvRemote remote;

    AtvResolveFailed(AtvRemote remote) { this.remote = remote; }

    static void runDeferred(AtvResolveFailed d) { d.remote.resolveFailed(); }
}
