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
        // default is written first but only matches kinds other than 0, 1 and 2. Every case
        // breaks, so exactly one method runs.
        switch(kind){
            default:
                SplashActivity.leaveUnblocked(this.simpleRunnableActivity);
                break;
            case 1:
                SplashActivity.checkStartNow(this.simpleRunnableActivity);
                break;
            case 0:
                SplashActivity.maybeLeaveNow(this.simpleRunnableActivity);
                break;
            case 2:
                SplashActivity.leaveFor(this.simpleRunnableActivity);
                break;
        }
    }
}
