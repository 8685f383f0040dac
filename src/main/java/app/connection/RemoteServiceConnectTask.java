/*
 * ConnectingTask that, on a worker thread, asks every Api.Client in its list for its remote
 * service. Each request passes the value from q_2.x and the value stored in q_2.p(owner).r.s. That
 * field is set from q_2.v just before the loop.
 */
package app.connection;

import androidx.annotation.WorkerThread;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.q_2;

import java.util.ArrayList;

public final class RemoteServiceConnectTask extends ConnectingTask {

    /**
     * 拥有者
     */
    private final q_2 owner;

    /**
     * ArrayList
     */
    private final ArrayList<Api.Client> arrayList;

    /**
     * 构造函数
     */
    public RemoteServiceConnectTask(q_2 owner, ArrayList arrayList) {
        // The superclass gets the owner and a null second argument.
        super(owner, null);
        this.owner = owner;
        this.arrayList = arrayList;
    }

    /**
     * 在工作线程中为各客户端获取远程服务
     */
    @WorkerThread
    @Override
    public final void zaa() {
        // The field is written once before the loop, and each iteration reads it back, so all
        // clients receive the same value.
        q_2.p(owner).r.s = q_2.v(owner);
        ArrayList<Api.Client> arrayList = this.arrayList;
        int size = arrayList.size();
        for (int i = 0; i < size; ++i) {
            Api.Client client = arrayList.get(i);
            client.getRemoteService(q_2.x(owner), q_2.p(owner).r.s);
        }
    }

}
