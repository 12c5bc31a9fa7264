/*
 * Wraps a RemoteActivity callback as a Runnable. The constructor called fixes kind, and run
 * forwards the two stored strings and the payload to pairWebDone for kind 0 or to relayEvent
 * otherwise.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

/** Runs one of two RemoteActivity handlers with two strings and a JSON payload; the constructor used picks which. */
public final class RemoteRequest implements Runnable {
    public final int kind;
    public final RemoteActivity activity;
    public final JSONObject payload;
    public final String accountUrl;
    public final String track;

    public RemoteRequest(RemoteActivity a, JSONObject payload, String accountUrl, String track) {
        this.kind = 0;
        this.activity = a;
        this.payload = payload;
        this.accountUrl = accountUrl;
        this.track = track;
    }

    /**
     * Here message is stored in accountUrl and the accountUrl argument in track, so relayEvent
     * receives message first, then that URL.
     */
    public RemoteRequest(RemoteActivity a, String message, String accountUrl, JSONObject payload) {
        this.kind = 1;
        this.activity = a;
        this.accountUrl = message;
        this.track = accountUrl;
        this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> RemoteActivity.pairWebDone(activity, accountUrl, track, payload);
            default -> RemoteActivity.relayEvent(activity, accountUrl, track, payload);
        }
    }
}
