/*
 * Runnable that, when run, calls cancelAvailabilityErrorNotifications on the object from q_2.i,
 * passing the value from q_2.a, both read from its owner.
 */
package app.connection;

import com.google.android.gms.common.api.internal.q_2;

public final class CancelNotificationTask implements Runnable {

    private final q_2 owner;

    public CancelNotificationTask(q_2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        q_2.i(owner).cancelAvailabilityErrorNotifications(q_2.a(owner));
    }

}
