/*
 * Keeps a single shared instance with one listener field. Each query, add or delete sends its own
 * FavoriteRetrofitRequest, and both of its callbacks end in notifyState. Nothing links an answer
 * to the call or item that caused it, so overlapping requests report in whatever order their
 * callbacks run, and all of them go to the listener set at that moment.
 */
package favorite;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.base.util.Logger;

import listener.FavoriteStateListener;

/**
 * Favourite state of one item at a time, through FavoriteRetrofitRequest: query (GetFav), add and delete (Favorite).
 * Each answer goes to the one listener set last; a failed add or delete reports the state as it was.
 */
public class FavoriteManager {
    private static final String TAG = "itvapp.FavoriteManager";
    private static FavoriteManager instance;
    private FavoriteStateListener listener;

    private FavoriteManager() {
    }

    /**
     * Lazy singleton; the method is synchronized so two threads calling it at once cannot create
     * two instances.
     */
    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    /**
     * Replaces any earlier listener rather than adding one. Null is allowed and makes later
     * answers go nowhere, because notifyState checks for it.
     */
    public void setOnFavoriteStateListener(FavoriteStateListener listener) {
        this.listener = listener;
    }

    public void queryFavoriteState(VedioDetailInfo info) {
        new FavoriteRetrofitRequest(UserAction.QUERY, null, info).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                // The favourite state comes from the finished request itself, read through a cast
                // to FavoriteRetrofitRequest.
                notifyState(((FavoriteRetrofitRequest) request).isFaved());
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                Logger.e(TAG, "query favourite failed: " + e.getMessage());
                // A failed query is reported as not favourite, so the listener cannot tell an
                // error from a real false.
                notifyState(false);
            }
        });
    }

    public void doFavorite(VedioDetailInfo info) {
        change(UserAction.ADD, info, true);
    }

    public void cancleFavorite(VedioDetailInfo info) {
        change(UserAction.DELETE, info, false);
    }

    /**
     * favoured is the state the action aims for. Success reports it and failure reports its
     * opposite. For example, a failed ADD reports false and a failed DELETE reports true.
     */
    private void change(UserAction action, VedioDetailInfo info, final boolean favoured) {
        new FavoriteRetrofitRequest(action, null, info).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                notifyState(favoured);
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                Logger.e(TAG, "change favourite failed: " + e.getMessage());
                notifyState(!favoured);
            }
        });
    }

    /**
     * Answers that arrive while no listener is set are dropped, not kept for later.
     */
    private void notifyState(boolean favoured) {
        if (listener != null) {
            listener.onFavoriteStateChange(favoured);
        }
    }
}
