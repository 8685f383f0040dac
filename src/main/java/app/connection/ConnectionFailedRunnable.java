/*
 * Runnable that, when run, reports a failure by passing a new ConnectionResult with code 4 to the
 * zaa method of the owner's callbacks.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailedRunnable implements Runnable {

    /**
     * 拥有者
     */
    private final SignInCoordinator owner;

    /**
     * 构造函数
     */
    public ConnectionFailedRunnable(SignInCoordinator owner) {
        this.owner = owner;
    }

    /**
     * 执行任务
     */
    @Override
    public final void run() {
        SignInCoordinator.getCallbacks(owner).zaa(new ConnectionResult(4));
    }

}
