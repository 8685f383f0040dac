/*
 * Caches the full channel list fetched by AllChannelRetrofitRequest and hands it to one registered
 * ChannelListCallback. load() returns a non-empty cache at once; otherwise it starts a request,
 * and that request's success or failure callback on this object updates the cache and notifies the
 * listener. An empty response is reported as a failure. A failure or clear() empties the cache, so
 * the next load fetches again.
 */
package app.dialog;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.AllChannelRetrofitRequest;

import java.util.ArrayList;
import java.util.List;

public class ChannelListManager implements IRequest.RequestCallback {
    private static ChannelListManager instance;
    private List<VedioDetailInfo> channelList = new ArrayList<>();
    private ChannelListCallback callback;

    private ChannelListManager() {}

    public static ChannelListManager getInstance() {
        if (instance == null) {
            synchronized (ChannelListManager.class) {
                if (instance == null) {
                    instance = new ChannelListManager();
                }
            }
        }
        return instance;
    }

    public void clear() {
        channelList.clear();
    }

    @Override
    public void failure(IRequest iRequest, Throwable throwable) {
        channelList.clear();
        if (callback != null) {
            callback.failure(throwable);
        }
    }

    /**
     * Returns the cached list itself, not a copy, so changes made by callers alter the cache.
     */
    public List<VedioDetailInfo> getAllChanneList() {
        return channelList;
    }

    public void load(ChannelListCallback callback) {
        // load(null) only prefetches and keeps the listener already registered.
        if (callback != null) {
            this.callback = callback;
        }
        if (channelList.isEmpty()) {
            new AllChannelRetrofitRequest().request(this);
        } else {
            if (this.callback != null) {
                this.callback.success(channelList);
            }
        }
    }

    @Override
    public void success(IRequest iRequest) {
        AllChannelRetrofitRequest request = (AllChannelRetrofitRequest)iRequest;
        // The request's list replaces the cache wholesale.
        channelList = request.getList();

        if (!channelList.isEmpty()) {
            if (callback != null) {
                callback.success(channelList);
            }
        } else if (callback != null) {
            callback.failure(new IllegalStateException("Empty channel list"));
        }
    }

    public interface ChannelListCallback {
        void success(List<VedioDetailInfo> channelList);
        void failure(Throwable throwable);
    }
}
