/*
 * Fills a ViewPager with one list page per GroupInfo, each page loading its group's videos through
 * VedioListDAO into its own VodListAdapter. destroyItem keeps the last removed page in currentView
 * with its list adapter cleared, and instantiateItem takes that page back instead of inflating a
 * new one. At most one detached page is reused at a time. Each page gets a retry button bound to
 * its group index and adapter. Tapping a list item starts PlayerActivity with the chosen video and
 * the confirm-before-resume continue type.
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

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import app.adapter.VodListAdapter;

import config.AppConfig;

import java.util.List;

/**
 * 影视页的分类标签下的影视数据填充适配器
 */
public class ChannelPagerAdapter extends PagerAdapter {

    /** 记录当前显示的首页流水列表View **/
    private View currentView = null;

    /** 标签上下问 **/
    private final Context context;

    /** 标签分类列表数据 **/
    private final List<GroupInfo> groups;

    /**
     * 构造方法
     *
     * @param aContext
     * 标签上下问
     * @param aGroups
     * 标签分类列表数据
     */
    public ChannelPagerAdapter(Context aContext, List<GroupInfo> aGroups) {
        this.context = aContext;
        this.groups = aGroups;
    }

    /**
     * 销毁指定界面对象
     *
     * @param container
     * 容器
     * @param position
     * 下标
     * @param object
     * 目标对象
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // One-slot cache: if a second page is removed before the next instantiateItem, it replaces
        // the first, which is then simply dropped.
        currentView = (View) object;
        container.removeView(currentView);
        ListView listView = currentView.findViewById(R.id.list_view);
        // Detaching the adapter before reuse keeps the old group's list data from staying bound to
        // a page that will serve another position.
        listView.setAdapter(null);
    }

    /**
     * 返回影视周报列表总页数
     *
     * @return
     */
    @Override
    public int getCount() {
        // A null group list yields zero pages, so instantiateItem is never asked for a position
        // and groups.get is never reached.
        return groups == null ? 0 : groups.size();
    }

    /**
     * 生成指定下标的影视周报列表界面
     *
     * @param container
     * 容器
     * @param position
     * 下标
     * @return
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 判断是否需要重用已存在的界面对象
        View view;
        // The cached page is handed out once and the field cleared, so the same View is never
        // added to the container twice.
        if (currentView != null) {
            view = currentView;
            currentView = null;
        } else {
            // Inflated without a parent because the next step adds it to the container explicitly.
            view = LayoutInflater.from(context).inflate(R.layout.channel_list,
                    null);
        }
        // 将界面对象添加到容器尾部
        container.addView(view);
        // 初始化列表部件
        // 进度条部件
        ItvLoadingView loading = (ItvLoadingView) view
                .findViewById(R.id.loading);
        // 读取重试入口部件
        View retry = view.findViewById(R.id.retry);
        // 无数据提示入口部件
        View noData = view.findViewById(R.id.no_data);
        // 初始化填充适配器
        VodListAdapter adapter = new VodListAdapter(context, loading, retry,
                noData);
        // 列表部件
        ListView listView = view.findViewById(R.id.list_view);
        // A new VodListAdapter is created even for a reused view, and the list jumps to the shared
        // AppConfig.selectedPosition position.
        listView.setAdapter(adapter);
        // 设置列表初始选中位置
        listView.setSelection(AppConfig.selectedPosition);
        // 设置列表项点击监听器
        listView.setOnItemClickListener(itemClickListener);
        // 加载页面数据
        VedioListDAO.load(groups.get(position), adapter);
        // 重试按钮设置页面下标参数
        retry.setTag(position);
        // 重试按钮设置响应监听器
        retry.setOnClickListener(new ChannelRetryListener(position, adapter));
        return view;
    }

    /**
     * 比较指定界面对象
     *
     * @param view
     * 视影列表界面对象
     * @param object
     * 指定界面对象
     * @return 是否一致
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the Views themselves, returned as-is by instantiateItem, so identity
        // comparison is enough.
        return view == object;
    }

    /**
     * 频道列表重试事件监听器
     *
     */
    public class ChannelRetryListener implements View.OnClickListener {
        /** 页面下标 **/
        private final int position;

        /** 重试入口回调函数 **/
        private final ICallback callback;

        /**
         * 构造方法
         *
         * @param aPosition
         * 页面下标
         * @param aCallback
         * 重试入口加载数据回调函数
         */
        public ChannelRetryListener(int aPosition, ICallback aCallback) {
            position = aPosition;
            callback = aCallback;
        }

        @Override
        public void onClick(View v) {
            // Re-runs the load for the group index captured when the page was built, into that
            // page's adapter; for example, page 2's retry refills only page 2. It assumes groups
            // still holds that index.
            VedioListDAO.load(groups.get(position), callback);
        }
    }

    /** 影视列表项目事件监听器 **/
    private final AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            // The same message is logged both before and after the activity is started.
            Logger.d("itvapp", "ChannelPagerAdapter OnItemClickListener");
            // The item comes from the list's VodListAdapter and is cast on the assumption that it
            // holds VedioDetailInfo objects.
            VedioDetailInfo vedioDetailInfo = (VedioDetailInfo) parent
                    .getItemAtPosition(position);
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("PARM_VEDIO", vedioDetailInfo);
            // SHOWCONFIMCONTINUE is the ContinueCallback type that offers a continue-or-restart
            // dialog when a positive bookmark exists.
            intent.putExtra("continueTag",
                    ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
            context.startActivity(intent);
            Logger.d("itvapp", "ChannelPagerAdapter OnItemClickListener");
        }
    };

}
