package tech.bellevo.syncwave;

/** Result, value and id-pick callbacks for {@code Subs}, routed by
 * {@code kind}. */
public final class SubsCallback implements RoomSession.Result, EqViews.OnValue, Subs.IdPick {
    public final int kind;
    public final Subs subs;

    /**
     * One kind serves every interface method, so the numbers are split among them: 1 in value, 0,
     * 3 and 4 in ok, 6 in pick. Each default covers all other values.
     */
    public SubsCallback(Subs s, int kind) { subs = s; this.kind = kind; }

    @Override
    public void value(double v, boolean fromUser) {
        switch (kind) {
            case 1: Subs.setCrossfade(subs, v, fromUser); return;
            default: Subs.applyCombinedLevel(subs, v, fromUser); return;
        }
    }

    @Override
    public void ok(Object result) {
        switch (kind) {
            case 0: Subs.onAutoAssigned(subs, result); return;
            case 3: Subs.onResynced(subs, result); return;
            case 4: Subs.onDelaysReset(subs, result); return;
            default: Subs.onLatencyStarted(subs, result); return;
        }
    }

    @Override
    public void pick(String id) {
        switch (kind) {
            case 6: Subs.setOneTarget(subs, id); return;
            default: Subs.setOneRef(subs, id); return;
        }
    }
}
