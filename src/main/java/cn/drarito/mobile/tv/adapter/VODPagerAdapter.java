/*
 * Fills a ViewPager with one video list page per GroupInfo. instantiateItem gives each page a new
 * VodListAdapter, loads the group through VedioListDAO and wires a retry button that repeats that
 * load. destroyItem parks the removed page in currentView with its list adapter cleared, and the
 * next instantiateItem reuses it rather than inflating channel_list again. Tapping a video starts
 * PlayerActivity with the video and the SHOWCONFIMCONTINUE continue type. Unlike
 * ChannelPagerAdapter, the list keeps its default position rather than jumping to a shared
 * selection.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import app.adapter.VodListAdapter;

import java.util.List;

/**
 * 影视页的分类标签下的影视数据填充适配器
 */
public class VODPagerAdapter extends PagerAdapter {

    /**
     * 标签上下问
     */
    private Context context = null;

    /**
     * 标签分类列表数据
     */
    private List<GroupInfo> groups = null;

    /**
     * 记录当前显示的首页流水列表View
     **/
    private View currentView = null;

    /**
     * 构造方法
     *
     * @param context 标签上下问
     * @param groups  标签分类列表数据
     */
    public VODPagerAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * 销毁指定界面对象
     *
     * @param container 容器
     * @param position  下标
     * @param object    目标对象
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // One-slot cache: a second removal before the next instantiateItem replaces the parked
        // page.
        currentView = (View) object;
        container.removeView(currentView);
        ListView listView = currentView.findViewById(R.id.list_view);
        // Clearing the adapter detaches the previous group's data before the view is handed to
        // another position.
        listView.setAdapter(null);
    }

    /**
     * 返回影视周报列表总页数
     *
     * @return
     */
    @Override
    public int getCount() {
        // A null group list yields zero pages, so groups.get is never reached.
        return groups == null ? 0 : groups.size();
    }

    /**
     * 生成指定下标的影视周报列表界面
     *
     * @param container 容器
     * @param position      下标
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 判断是否需要重用已存在的界面对象
        View view;
        // The reused view is handed out once and the field cleared, so one View is never added to
        // the container twice.
        if (currentView != null) {
            view = currentView;
            currentView = null;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.channel_list, null);
        }
        // 将界面对象添加到容器尾部
        container.addView(view);
        // 初始化列表部件
        // 进度条部件
        ItvLoadingView loading = view.findViewById(R.id.loading);
        // 读取重试入口部件
        View retry = view.findViewById(R.id.retry);
        // 无数据提示入口部件
        View noData = view.findViewById(R.id.no_data);
        // 初始化填充适配器
        VodListAdapter adapter = new VodListAdapter(context, loading, retry, noData);
        // 列表部件
        ListView listView = view.findViewById(R.id.list_view);
        // A fresh adapter per call means this page's DAO load and retry listener feed only this
        // page's list.
        listView.setAdapter(adapter);
        // 设置列表项点击监听器
        listView.setOnItemClickListener(itemClickListener);
        // 加载页面数据
        VedioListDAO.load(groups.get(position), adapter);
        // 重试按钮设置响应监听器
        retry.setOnClickListener(new VodRetryListener(position, adapter));
        return view;
    }

    /**
     * 比较指定界面对象
     *
     * @param view   视影列表界面对象
     * @param object 指定界面对象
     * @return 是否一致
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * VOD列表重试事件监听器
     */
    public class VodRetryListener implements View.OnClickListener {
        /**
         * 页面下标
         **/
        private final int position;

        /**
         * 重试入口回调函数
         **/
        private final ICallback callback;

        /**
         * 构造方法
         *
         * @param position 页面下标
         * @param callback 重试入口加载数据回调函数
         */
        public VodRetryListener(int position, ICallback callback) {
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            // Repeats the load for the group index captured at instantiation into the same
            // adapter; page 3's retry refills only page 3.
            VedioListDAO.load(groups.get(position), callback);
        }
    }


    /**
     * 影视列表项目事件监听器
     **/
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Read from the page's VodListAdapter and cast on the assumption that its items are
            // VedioDetailInfo.
            VedioDetailInfo vedioDetailInfo = (VedioDetailInfo) parent
                    .getItemAtPosition(position);
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("PARM_VEDIO", vedioDetailInfo);
            // The enum value travels as a Serializable extra; it is the ContinueCallback type that
            // asks the user before resuming when a positive bookmark exists.
            intent.putExtra("continueTag", ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
            context.startActivity(intent);
        }
    };

}
