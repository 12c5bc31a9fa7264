/*
 * Wraps one RemoteServer request on a player as a Callable. Kind 0 casts argument to a JSONObject
 * and browses. Any other kind casts it to a String and calls playRoute. The handler's result is
 * returned as is.
 */
package tech.bellevo.syncwave;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class RemoteServerCall implements Callable {
    public final RemoteServer.Player player;
    public final Object argument;
    public final int kind;

    public @Override
    Object call() {
        switch (kind) {
            case 0:
                return RemoteServer.browsePlayer(player, ((JSONObject) argument));
            default: {
                return RemoteServer.playRoute(player, ((String) argument));
            }
        }
    }

    public RemoteServerCall(RemoteServer.Player player, Object obj, int i) {
        this.kind = i;
        this.player = player;
        this.argument = obj;
    }
}
