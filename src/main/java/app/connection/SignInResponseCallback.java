/*
 * Sign-in response callback that holds its q_2 client weakly. When a response arrives on the
 * binder thread, it wraps the response in a SignInResultTask and hands it to d on q_2.p(client),
 * instead of processing it here.
 */
package app.connection;

import androidx.annotation.BinderThread;

import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.signin.internal.b_2;
import com.google.android.gms.signin.internal.zam;

import java.lang.ref.WeakReference;

public final class SignInResponseCallback extends b_2 {

    /**
     * q_2 弱引用
     */
    private final WeakReference<q_2> clientRef;

    /**
     * 构造函数
     */
    public SignInResponseCallback(q_2 client) {
        clientRef = new WeakReference<>(client);
    }

    /**
     * 返回登录结果
     */
    @BinderThread
    @Override
    public final void zaa(zam response) {
        q_2 client = clientRef.get();
        // If the client has been collected, the response is discarded.
        if(client == null) {
            return;
        }
        q_2.p(client).d(new SignInResultTask(this, client, client, response));
    }

}
