/*
 * Builds the library screen: a fixed list of entries that open favorites, view history and
 * downloads, plus two horizontal rows for "continue watching" and recently viewed channels.
 * onCreateView runs initView, which binds the views, hides both rows and then calls initData.
 * initData starts a view-history request, which answers through success/failure, and a
 * channel-group load with its own callback. Each row becomes visible only when its data is
 * non-empty. Tapping a row item that is a VedioDetailInfo opens the player, and onLoad reruns
 * initData to refetch both rows.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.DataType;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.DownloadListActivity;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.mobile.tv.widget.HorizontalListView;

import app.adapter.ConfigAdapter;
import app.adapter.HomeDataAdapter;

import app.config.ConfigItem;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends MainFragment implements IRequest.RequestCallback, AdapterView.OnItemClickListener {
    /**
     * Set from the host activity in initView; createTabItems builds its Intents with it, so it
     * must be assigned first.
     */
    private Context context;
    private View continueWatchingView;
    private HorizontalListView continueWatchingList;
    private View latelyChannelView;
    private HorizontalListView latelyChannelList;

    /**
     * Produces three type-1 entries in the order favorites, view history, downloads, each carrying
     * the Intent that opens its screen.
     */
    private List<ConfigItem> createTabItems() {
        List<ConfigItem> list = new ArrayList<ConfigItem>();

        ConfigItem item = new ConfigItem();
        item.type = 1;
        item.titleRes = R.string.main_tab_myfav;
        item.iconRes = R.drawable.mytv_fav;
        item.intent = new Intent(context, FavoriteActivity.class);
        list.add(item);

        item = new ConfigItem();
        item.type = 1;
        item.titleRes = R.string.title_viewhistory;
        item.iconRes = R.drawable.mytv_viewhistory;
        item.intent = new Intent(context, ViewHistoryActivity.class);
        list.add(item);

        item = new ConfigItem();
        item.type = 1;
        item.titleRes = R.string.title_download;
        item.iconRes = R.drawable.mytv_download;
        item.intent = new Intent(context, DownloadListActivity.class);
        list.add(item);
        return list;
    }

    /**
     * Reads the entry from the row view's tag rather than from the position; only type-1 entries
     * with a non-null Intent launch anything.
     */
    private void onTabItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConfigItem item = (ConfigItem) view.getTag();
        if (item.type == 1) {
            Intent intent = item.intent;
            if (intent != null) {
                startActivity(intent);
                activity.overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
            }
        }
    }

    /**
     * A null item is ignored; the player receives the item under "PARM_VEDIO" together with a flag
     * asking it to confirm before continuing playback.
     */
    private void startPlayer(VedioDetailInfo vedioDetailInfo) {
        if (vedioDetailInfo == null) {
            return;
        }
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("PARM_VEDIO", vedioDetailInfo);
        intent.putExtra("continueTag", ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
        startActivity(intent);
    }

    public void initData() {
        // Queries the whole view history; the answer arrives in this fragment's success or failure
        // callback.
        ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(UserAction.QUERY, DataType.ALL, null, 0);
        request.request(this);


        GroupInfo groupInfo = new GroupInfo();
        // The channel group id comes from a configuration parameter held by ItvContext.
        groupInfo.setId(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID"));
        VedioListDAO.load(groupInfo, new ICallback.AbsCallback() {
            @Override
            public void success(Object result) {
                // A null or empty result leaves the recently viewed channel row hidden.
                List data = (List) result;
                if (data != null && !data.isEmpty()) {
                    HomeDataAdapter adapter = new HomeDataAdapter(getContext(), data);
                    latelyChannelList.setAdapter(adapter);

                    latelyChannelView.setVisibility(View.VISIBLE);
                    latelyChannelList.setVisibility(View.VISIBLE);
                }
            }
        });

        // The list built here is not used; the adapter built in initView keeps its own list.
        createTabItems();
    }

    public void initView(View root) {
        // Has to come before createTabItems, whose Intents are built with this context.
        context = activity;

        ListView listView = root.findViewById(R.id.library_list);
        ConfigAdapter configAdapter = new ConfigAdapter(context, createTabItems());
        listView.setAdapter(configAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onTabItemClick(parent, view, position, id));

        continueWatchingView = root.findViewById(R.id.continue_watching);
        TextView title = continueWatchingView.findViewById(R.id.library_group_name);
        title.setText(R.string.continue_watching);
        continueWatchingList = continueWatchingView.findViewById(R.id.library_group_list);
        continueWatchingList.setOnItemClickListener(this);
        // Hidden until success supplies at least one playable history entry.
        continueWatchingView.setVisibility(View.GONE);

        latelyChannelView = root.findViewById(R.id.lately_channel);
        title = latelyChannelView.findViewById(R.id.library_group_name);
        title.setText(R.string.lately_viewed_channel);
        latelyChannelList = latelyChannelView.findViewById(R.id.library_group_list);
        latelyChannelList.setOnItemClickListener(this);
        // Hidden until the channel-group load returns a non-empty list.
        latelyChannelView.setVisibility(View.GONE);

        // Runs after all row fields are bound, so both asynchronous callbacks can fill their rows.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.library_layout, container, false);

        initView(v);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items from either row are handled here; anything that is not a VedioDetailInfo is
        // ignored.
        BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
        Object data = adapter.getItem(position);
        if (data instanceof VedioDetailInfo) {
            startPlayer((VedioDetailInfo) data);
        }
    }

    @Override
    public void success(IRequest request) {
        // The cast relies on this callback being registered only with the view-history request
        // started in initData.
        List<ViewHistoryInfo> data = ((ViewHistoryRetrofitRequest) request).getHistoryList();
        if (!StringUtils.isEmpty(data)) {
            List viewHistories = new ArrayList<>();
            for (ViewHistoryInfo historyInfo : data) {
                VedioBaseInfo vedioInfo = historyInfo.getVideoInfo();
                // Only VOD and LINK_VOD entries are kept; for example, 5 history entries of which
                // 2 are VOD yield a row of 2.
                if (vedioInfo.getType() == VedioType.VOD || vedioInfo.getType() == VedioType.LINK_VOD) {
                    viewHistories.add(vedioInfo);
                }
            }
            // With no matching entries the row is left as it was, so a reload with nothing new
            // keeps its earlier state.
            if (viewHistories.size() > 0) {
                HomeDataAdapter adapter = new HomeDataAdapter(getContext(), viewHistories);
                continueWatchingList.setAdapter(adapter);

                continueWatchingView.setVisibility(View.VISIBLE);
                continueWatchingList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A failed history request leaves the continue-watching row unchanged.
     */
    @Override
    public void failure(IRequest request, Throwable t) {
    }

    @Override
    public void onLoad() {
        initData();
    }

    @Override
    public void onLoginFailed() {

    }
}
