/*
 * Shows one schedule list page per Date for a single video, each page loading that day's entries
 * through ScheduleDAO into its own ScheduleAdapter. As in the other pager adapters, destroyItem
 * parks the last removed page in currentView for instantiateItem to reuse. Here it also calls
 * destory() on the page's ScheduleAdapter before detaching it. The container from the latest
 * instantiateItem is kept so destory() can release every page still attached. That container field
 * stays null until a page has been instantiated.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import app.adapter.ScheduleAdapter;

import java.util.Date;
import java.util.List;

/** 
 * 影视的节目表下的影视数据填充适配器
 */
public class SchedulePagerAdapter extends PagerAdapter {
	
	/** 标签上下问 **/
	private final Context context;
	
	/** 记录当前显示的首页流水列表View **/
	private View currentView = null;
	
	/** 节目单列表数据 **/
	private final List<Date> dates;
	
	/** 影视详情数据 **/
	private final VedioDetailInfo vedioInfo;
	
	/**
	 * Set on every instantiateItem call and read only by destory().
	 */
	private ViewGroup container;
	
	/**
	 * 构造方法 
	 * @param aContext 标签上下问
	 * @param aVedioInfo 影视详情数据
	 * @param aDates 节目单列表数据
	 */
	public SchedulePagerAdapter(Context aContext, VedioDetailInfo aVedioInfo,List<Date> aDates) {
		this.context = aContext;
		this.vedioInfo = aVedioInfo;
		this.dates = aDates;
	}

	/**
	 * 释放所有列表的适配器
	 */
	public void destory(){
		// Walks only pages still inside the container; a parked currentView was already released
		// by destroyItem.
		int childCount = container.getChildCount();
		for(int i=0; i<childCount;i++){
			View child = container.getChildAt(i);
			ListView listView = child.findViewById(R.id.list_view);
			// A child with no list or no adapter throws NullPointerException here, which is
			// printed and skipped so the loop still reaches the remaining children.
			try {
				((ScheduleAdapter)listView.getAdapter()).destory();
				listView.setAdapter(null);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 销毁指定界面对象
	 * @param container 容器
	 * @param position 下标
	 * @param object 目标对象
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		currentView = (View) object;
		container.removeView(currentView);
		ListView listView = currentView.findViewById(R.id.list_view);
		// Checks for null up front, so a page whose adapter was already cleared is removed without
		// calling destory() on it again.
		if(listView != null && listView.getAdapter() != null){
			((ScheduleAdapter)listView.getAdapter()).destory();
			listView.setAdapter(null);
		}
	}

	/**
	 * 返回影视周报列表总页数
	 * @return
	 */
	@Override
	public int getCount() {
		// A null date list yields zero pages, so dates.get is never reached.
		return dates == null ? 0 : dates.size();
	}

	/**
	 * 生成指定下标的影视周报列表界面
	 * @param container 容器
	 * @param position 下标
	 * @return
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		this.container = container;
		// 判断是否需要重用已存在的界面对象
		View view;
		if (currentView != null) {
			view = currentView;
			currentView = null;
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.schedule_list, null);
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
		// ListView
		ListView listView = view.findViewById(R.id.list_view);
		// 初始化填充适配器
		ScheduleAdapter adapter = new ScheduleAdapter(context, loading, listView, retry, noData);
		// Unlike VodListAdapter in the channel pages, this adapter also receives the ListView
		// itself.
		listView.setAdapter(adapter);
		// 加载页面数据
		ScheduleDAO.load(vedioInfo, dates.get(position), adapter);
		// 重试按钮设置响应监听器
		retry.setOnClickListener(new ScheduleRetryListener(position, adapter));
		return view;
	}

	/**
	 * 比较指定界面对象
	 * @param view 视影列表界面对象
	 * @param object 指定界面对象
	 * @return 是否一致
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/** 
	 * 节目单列表重试事件监听器
	 */
	public class ScheduleRetryListener implements View.OnClickListener {
		/** 页面下标 **/
		private final int position;
		
		/** 重试入口回调函数 **/
		private final ICallback callback;
		
		/**
		 * 构造方法
		 * @param aPosition 页面下标
		 * @param aCallback 重试入口加载数据回调函数
		 */
		public ScheduleRetryListener(int aPosition, ICallback aCallback) {
			position = aPosition;
			callback = aCallback;
		}
		
	    /**
	     * Reloads the schedule for the date index captured when the page was built, into that
	     * page's adapter; it assumes dates still holds that index.
	     */
	    public void onClick(View v) {
	    	// 加载页面数据
			ScheduleDAO.load(vedioInfo, dates.get(position), callback);
	    }
	}	
}
