package tech.bellevo.syncwave;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * at holds the point from which swipe distance is measured. It is reset on each touch-down and
 * after every key sent.
 */
class RemoteActivity$4 extends GestureDetector.SimpleOnGestureListener {
            final float[] at;

            final boolean[] two;

            final FrameLayout pad;

            final BtRemote remote;

            final float step;

            final RemoteActivity activity;

            public RemoteActivity$4(RemoteActivity owner, float[] fs, boolean[] zs, FrameLayout layout, BtRemote bt, float f) {
                this.at = fs;
                this.two = zs;
                this.pad = layout;
                this.remote = bt;
                this.step = f;
                this.activity = owner;
            }

            public static void sendEnter(BtRemote remote) {
                remote.key(40);
            }

            /**
             * With more than one finger, vertical swipes send their key three times. Horizontal
             * ones still send it once.
             */
            public static void sendKeyRepeat(BtRemote remote, int key, boolean repeat) {
                remote.key(key);
                if (repeat && (key == 82 || key == 81)) {
                    remote.key(key);
                    remote.key(key);
                }
            }

            @Override
            public boolean onDown(MotionEvent event) {
                this.at[0] = event.getX();
                this.at[1] = event.getY();
                this.two[0] = false;
                // Returning true here is what makes GestureDetector keep delivering scroll and tap
                // events for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
                // Distance is taken from at, not from the previous scroll event, so slow drags add
                // up until they cross the threshold.
                float dx = current.getX() - this.at[0];
                float dy = current.getY() - this.at[1];
                boolean multi = current.getPointerCount() > 1;
                // Multi-finger swipes trigger sooner: with step 40, the threshold is 24.
                float threshold = multi ? this.step * 0.6f : this.step;
                if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                    return true;
                }
                // Swipe direction as key codes: right, left, down, up.
                int dir = Math.abs(dx) > Math.abs(dy)
                        ? dx > 0 ? 79 : 80
                        : dy > 0 ? 81 : 82;
                RemoteActivity.runRemoteAction(this.activity, this.pad, this.remote, () -> sendKeyRepeat(this.remote, dir, multi));
                // Moving the origin means each further step of travel sends another key.
                this.at[0] = current.getX();
                this.at[1] = current.getY();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                RemoteActivity.runRemoteAction(this.activity, this.pad, this.remote, () -> sendEnter(this.remote));
                return true;
            }
        }
