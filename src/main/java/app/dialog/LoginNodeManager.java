/*
 * Caches the login node list fetched by UserLoginCenterRequest and reports it to a single
 * LoginNodeCallback. load() answers from a non-empty cache without a request; otherwise the
 * request calls back success or failure on this object. An empty result counts as failure, and
 * failure or clear() empties the cache. The cache is not keyed by user: after one user's nodes are
 * loaded, a load for another userId returns the same nodes until clear().
 */
package app.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserLoginCenterRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 多域相关单例类
 */
public class LoginNodeManager implements IRequest.RequestCallback {
    private static LoginNodeManager instance;
    private List<LoginNode> loginNodes = new ArrayList<>();
    private LoginNodeCallback callback;

    private LoginNodeManager() {}

    /**
     * 是否网络
     */
    private boolean isNetworkAvailable(Context context) {
        // A null context or no active network gives false; otherwise the result is the active
        // network's connected state.
        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            return  info != null ? info.isConnected() : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    public static LoginNodeManager getInstance() {
        if (instance == null) {
            synchronized (LoginNodeManager.class) {
                if (instance == null) {
                    instance = new LoginNodeManager();
                }
            }
        }

        return instance;
    }

    public void clear() {
        loginNodes.clear();
    }

    @Override
    public void failure(IRequest iRequest, Throwable throwable) {
        loginNodes.clear();
        Logger.d("itvapp.multi", "requestNodes failed");
        if (callback != null) {
            callback.failure(throwable);
        }
    }

    public List<LoginNode> getAllNodeList() {
        return loginNodes;
    }

    public void load(LoginNodeCallback callback, String userId) {
        // The callback is replaced on every call, even with null, which silences any listener set
        // by an earlier load.
        this.callback = callback;
        if(loginNodes.isEmpty()) {
            Logger.d("itvapp.multi", "requestNodes");
            // userId is only used when the cache is empty and a request is made.
            new UserLoginCenterRequest(userId).request(this);
        } else {
            if (this.callback != null) {
                this.callback.success(loginNodes);
            }
        }
    }

    @Override
    public void success(IRequest iRequest) {
        UserLoginCenterRequest request = (UserLoginCenterRequest)iRequest;
        // The fetched nodes replace the cache; the success log is written whichever branch runs.
        loginNodes = request.getAllLoginNodes();
        if(!loginNodes.isEmpty()) {
            if (this.callback != null) {
                this.callback.success(loginNodes);
            }
        } else if (this.callback != null) {
            this.callback.failure(new IllegalStateException("empty login node list"));
        }
        Logger.d("itvapp.multi", "loadNodes success");

    }

    public interface LoginNodeCallback {
        void success(List<LoginNode> loginNodes);
        void failure(Throwable throwable);
    }
}
