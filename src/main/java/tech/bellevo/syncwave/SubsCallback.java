/*
 * Serves Subs as a value, result or id-pick callback. All three methods branch on the same kind,
 * so only the listed kinds get non-default behaviour in each.
 */
package tech.bellevo.syncwave;

/** Result, value and id-pick callbacks for {@code Subs}, routed by
 * {@code kind}. */
public final class SubsCallback implements RoomSession.Result, EqViews.OnValue, Subs.IdPick {
    public final int kind;
    public final Subs subs;

    public SubsCallback(Subs s, int kind) { subs = s; this.kind = kind; }

    @Override
    public void value(double v, boolean fromUser) {
        switch (kind) {
            // Only kind 1 sets the crossfade; every other kind applies a level.
            case 1: subs.setCrossfade(v, fromUser); return;
            default: subs.applyLevel(v, fromUser); return;
        }
    }

    @Override
    public void ok(Object result) {
        switch (kind) {
            case 0: subs.onAutoAssigned(result); return;
            // Kinds 3 and 4, and any unlisted kind other than 0, toast and then kick the session.
            case 3: { subs.act.toast("Resyncing all devices to the UTC timeline"); subs.s().kick(); } return;
            case 4: { subs.act.toast("Device delays reset"); subs.s().kick(); } return;
            default: { subs.act.toast("Latency test started on all devices"); subs.s().kick(); } return;
        }
    }

    @Override
    public void pick(String id) {
        switch (kind) {
            // Kind 6 also re-renders; other kinds only store the reference id.
            case 6: { subs.oneTarget = id; subs.act.renderSub(true); } return;
            default: subs.oneRef = id; return;
        }
    }
}
