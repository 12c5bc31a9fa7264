/*
 * Carries a target and one payload so any of eleven calls can be posted as a Runnable; run casts
 * both to the types its case needs and forwards them. If target and payload are mixed up for a
 * kind, this only shows up as a ClassCastException when the task runs.
 */
package tech.bellevo.syncwave;

import android.widget.TextView;

import androidx.media3.common.MediaItem;

import java.util.List;

// Posted task delivering one payload to a target; kind picks the method.
public final class MessageTask implements Runnable {
    public final int kind;
    public final Object target, payload;
    public MessageTask(Object target, Object payload, int kind) { this.kind = kind; this.target = target; this.payload = payload; }
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Every kind above 9 reports a TvActivity load failure.
        switch (kind) {
            case 0: ((RoomActivity) target).fetchRoomTitle((TextView) payload); break;
            case 1: ((RoomActivity) target).openFromDrawer((String) payload); break;
            case 2: RoomSession.onFailed((RoomSession) target, (String) payload); break;
            case 3: RoomSession.onCallError((RoomSession) target, (Exception) payload); break;
            // Kind 4 swaps the usual roles: the payload string is the first argument and the
            // target, an Api, is the second.
            case 4: RoomSession.pauseRemote((String) payload, (Api) target); break;
            case 5: SplashActivity.startUpdate((SplashActivity) target, (boolean[]) payload); break;
            case 6: ((SyncEngine) target).startArmed((String) payload); break;
            case 7: ((SyncEngine) target).prepareItem((MediaItem) payload); break;
            case 8: TvActivity.onAnnounceBack((TvActivity) target, (String) payload); break;
            case 9: TvActivity.forwardLoaded((TvActivity) target, (List) payload); break;
            default: TvActivity.onLoadFailure3((TvActivity) target, (Exception) payload); break;
        }
    }
}
