/*
 * Runnable that invokes one of four SplashActivity steps, chosen by an integer kind, when it is
 * posted or scheduled.
 */
package tech.bellevo.syncwave;

final public class SplashActivityTask implements Runnable {
    public final int kind;
    public final SplashActivity simpleRunnableActivity;
    
    public SplashActivityTask(SplashActivity splashActivity, int kind){
        this.kind = kind;
        this.simpleRunnableActivity=splashActivity;
    }
    @Override
    final public void run() {
        // Although default is written first, kinds 0, 1 and 2 still match their own cases; only
        // other values reach leaveAgain.
        switch(kind){
            default:
                this.simpleRunnableActivity.leaveAgain();
                break;
            case 1:
                this.simpleRunnableActivity.checkStart();
                break;
            case 0:
                this.simpleRunnableActivity.maybeLeave();
                break;
            case 2:
                this.simpleRunnableActivity.leave();
                break;
        }
    }
}
