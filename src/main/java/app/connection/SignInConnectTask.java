/*
 * Task built on a w manager through its superclass; its zaa calls zaa with a null Bundle on the s
 * field of o_2.a(owner).
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.api.internal.w;

public final class SignInConnectTask extends ConnectionManager {

    /**
     * 拥有者
     */
    private final o_2 owner;

    /**
     * 构造函数
     */
    public SignInConnectTask(o_2 owner, w manager) {
        super(manager);
        this.owner = owner;
    }

    /**
     * 执行任务
     */
    @Override
    public final void zaa() {
        // The cast fixes which zaa overload the null argument binds to.
        o_2.a(owner).s.zaa((Bundle) null);
    }

}
