/*
 * Packs an owner, a label string and two objects into one object that can serve as any of four
 * callbacks. Each method reads the fields in its own layout, so the creator must fill them for the
 * method that will be called. value feeds Subs.onKnobChanged, got a DjLibraryPane YouTube choice,
 * go a password-reset verify request, and ok LibraryPane.onWebSent.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds an owner, a string and two more values; each interface method
 * forwards them to its own static handler. */
public final class MultiCallback2 implements Account.Call, Modal.Picked, RoomSession.Result, EqViews.OnValue {
    public final Object owner;
    public final String label;
    public final Object first;
    public final Object second;

    public MultiCallback2(Object owner, String label, Object first, Object second) {
        this.owner = owner; this.label = label; this.first = first; this.second = second;
    }

    /** Used for Subs.onKnobChanged(owner, view, kind, vk, v, fromUser). */
    public MultiCallback2(Subs owner, TextView view, String kind, EqViews.OnValue vk) {
        // Stores kind in label and vk in second, where value reads them.
        this.owner = owner; this.first = view; this.label = kind; this.second = vk;
    }

    @Override
    public void value(double v, boolean fromUser) {
        Subs.onKnobChanged((Subs) owner, (TextView) first, label,
                (EqViews.OnValue) second, v, fromUser);
    }

    @Override
    public void got(String s) {
        DjLibraryPane.handleYoutubeChoice((DjLibraryPane) owner, label,
                (String) first, (String) second, s);
    }

    @Override
    public Object go(Api api) throws IOException, JSONException {
        // Here owner is a Context, first the code and second the new password, while label carries
        // the email.
        Context ctx = (Context) owner; String k = (String) first, v = (String) second;
        // The reply goes through Account.keep, and its result is returned.
        return Account.keep(ctx, api.post("/auth/reset/verify", new JSONObject().put("email", label).put("code", k).put("password", v)));
    }

    @Override
    public void ok(Object res) {
        LibraryPane pane = (LibraryPane) owner;
        JSONObject song = (JSONObject) first;
        RoomSession target = (RoomSession) second;
        LibraryPane.onWebSent(pane, label, song, target, res);
    }
}
