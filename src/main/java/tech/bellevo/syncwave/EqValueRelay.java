/*
 * EQ value callback that forwards each change to Subs.setTone with the captured settings and mix
 * task. Id 0 passes false as the last flag and any other id passes true, so two instances share
 * one setter and differ only in that flag.
 */
package tech.bellevo.syncwave;

public final class EqValueRelay implements EqViews.OnValue {

    public final int id;
    public final Subs subs;
    public final EqSettings eqSettings;
    public final MixTask mixTask;

    public EqValueRelay(Subs subs, EqSettings eqSettings, MixTask mixTask, int value) {
        this.id = value;
        this.subs = subs;
        this.eqSettings = eqSettings;
        this.mixTask = mixTask;
    }

    @Override
    public void value(double v, boolean fromUser) {
        switch (id) {
            case 0:
                this.subs.setTone(this.eqSettings, this.mixTask, v, fromUser, false);
                return;
            default:
                this.subs.setTone(this.eqSettings, this.mixTask, v, fromUser, true);
                return;
        }
    }
}
