package tech.bellevo.syncwave;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reposted every 200 ms during a recording to show progress; once past the end it stops the
 * recorder and starts analysis.
 */
class Subs$3 implements Runnable {
    final double end;
    final double start;
    final double slot;
    final JSONArray order;
    final int reps;
    final boolean one;
    final MicRecorder rec;
    final JSONObject sched;
    final Subs subs;

    public Subs$3(Subs subs, double end, double start, double slot, JSONArray order, int reps, boolean one, MicRecorder rec, JSONObject sched) {
        this.end = end;
        this.start = start;
        this.slot = slot;
        this.order = order;
        this.reps = reps;
        this.one = one;
        this.rec = rec;
        this.sched = sched;
        this.subs = subs;
    }

    @Override
    public void run() {
        double now = subs.session.clock.now();
        // Keep recording 200 ms past end so the last slot is fully captured.
        if (now < this.end + 200.0) {
            int slotIndex = (int) Math.floor((now - this.start) / this.slot);
            // Each entry in order spans reps slots: start 1000, slot 500, reps 2 and now 3600 give
            // slot 5 and item 2.
            int item = Math.min(this.order.length() - 1, Math.max(0, slotIndex / this.reps));
            String message = slotIndex < 0 ? (this.one ? "Get ready, hold the phone still" : "Get ready — keep the room quiet") : "Listening to " + subs.devNameOf(this.order.optString(item)) + (this.one ? "" : " (" + (item + 1) + " of " + this.order.length() + ")");
            // Clamped so the bar never leaves 0..1 before start or after end.
            float progress = (float) Math.max(0.0, Math.min(1.0, (now - this.start) / (this.end - this.start)));
            if (this.one) {
                subs.oneMsg = message;
                subs.onePct = progress;
            } else {
                subs.calMsg = message;
                subs.calPct = progress;
            }
            subs.activity.renderSub(true);
            // Only this branch reposts, so ticking stops once recording ends.
            subs.handler.postDelayed(this, 200L);
        } else {
            this.rec.stop();
            if (this.one) {
                subs.oneMsg = "Analyzing…";
            } else {
                subs.calMsg = "Analyzing…";
            }
            subs.activity.renderSub(true);
            RoomSession session = subs.session;
            MicRecorder recorder = this.rec;
            JSONObject schedule = this.sched;
            boolean single = this.one;
            // Analysis runs off the UI thread; results return to it for the finish handlers.
            session.runInBackground(() -> {
                List<Calib.Row> list = Calib.analyze(recorder, schedule, subs.session.clock, single ? 5.0 : 6.0);
                subs.activity.runOnUiThread(() -> {
                    if (single) {
                        subs.onOneFinished(list, recorder);
                    } else {
                        subs.onCalFinished(list, recorder);
                    }
                });
            });
        }
    }

}
