/*
 * Runnable that holds three objects and a flag and, when run, calls one of four static handlers
 * picked by kind, casting the objects to that handler's types.
 */
package tech.bellevo.syncwave;

import java.util.List;

import org.json.JSONObject;

public final class MixTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;

    public MixTask(Object first, boolean flag, Object second, Object third, int kind) { this.kind = kind; this.first = first; this.flag = flag; this.second = second; this.third = third; }

    /**
     * The two constructors differ only in where the flag sits in the parameter list. Both fill the
     * same fields, so kind alone decides the target.
     */
    public MixTask(Object first, Object second, Object third, boolean flag, int kind) { this.kind = kind; this.first = first; this.second = second; this.third = third; this.flag = flag; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: Subs.saveEq((Subs) first, flag, (PlayerHolder) second, (EqSettings) third); break;
            case 1: Subs.CalPoll.applyResults((Subs.CalPoll) first, flag, (List) second, (MicRecorder) third); break;
            // Case 2 passes the flag last, while cases 0 and 1 pass it second, so the handlers'
            // parameter orders differ.
            case 2: Subs.CalPoll.applyReply((Subs.CalPoll) first, (MicRecorder) second, (JSONObject) third, flag); break;
            default: TvActivity.runSorryDialog1((TvActivity) first, (Modal) second, (IptvStore.Channel) third, flag);
        }
    }
}
