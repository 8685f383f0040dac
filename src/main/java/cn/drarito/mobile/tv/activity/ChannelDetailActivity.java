/*
 * Shows one channel's detail page: its name and image, a play button, a favorite toggle, and a row
 * of date tabs kept in step with a ViewPager of per-day schedule pages. The channel arrives as the
 * "channelInfo" extra, and without it the activity finishes at once. buildScheduleDates sets
 * todayIndex, and both the tabs and the pager rely on it; each tab's view id equals its position,
 * so checked ids and page indexes convert directly. A self-reposting handler shifts the today tab
 * one step right at each midnight. Favorite state comes back through FavoriteManager callbacks and
 * is stored as the button's tag.
 */
package cn.drarito.mobile.tv.activity;

import favorite.FavoriteManager;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import app.dialog2.LoginDialog;
import cn.drarito.mobile.tv.utils.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.SchedulePagerAdapter;

import time.Clock;
import time.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;

import listener.FavoriteStateListener;

/**
 * 描述：频道详情页
 */

public class ChannelDetailActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener, FavoriteStateListener {
	private ViewPager viewPager;
	private RadioGroup tabsGroup;
	private int screenWidth = 0;// 屏幕宽度
	/**
	 * Position of today's tab and page; buildScheduleDates overwrites it with the configured
	 * before-days count.
	 */
	private int todayIndex = 3;// today
	private VedioDetailInfo videoDetail;
	private HorizontalScrollView horizontalScroll;
	private ImageView favoriteButton;
	private ImageView parentalImage;
	private ProgressBar favoriteLoading;
	/**
	 * Captured in onCreate and compared in onResume; if either value has changed since then, the
	 * page closes.
	 */
	private String epgDomain = null, nodeId = null;//节点切换，电子节目单切换。
	/**
	 * A dedicated handler, so onDestroy can clear the midnight chain without touching other posted
	 * work.
	 */
	private final Handler midnightHandler = new Handler();

	private void init() {

		setContentView(R.layout.channel_detail);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		findViewById(R.id.btn_play).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		favoriteButton = findViewById(R.id.btn_favorite);
		favoriteButton.setOnClickListener(this);
		favoriteLoading = findViewById(R.id.favorite_loading);

		FavoriteManager.getInstance().setOnFavoriteStateListener(this);

		// If this is missing, finish() runs before viewPager is assigned, and onCreate then skips
		// the midnight scheduling.
		videoDetail = (VedioDetailInfo) this.getIntent().getSerializableExtra("channelInfo");
		if (videoDetail == null) {
			this.finish();
			return;
		}

		((TextView) findViewById(R.id.detail_name)).setText(videoDetail.getName());
		parentalImage = findViewById(R.id.parental_img);
		ImageView imageView = findViewById(R.id.detail_img);
		String imageUrl = videoDetail.getImageUrl();
		if (!StringUtils.isEmpty(imageUrl)) {
			Glide.with(ChannelDetailActivity.this).load(imageUrl).into(imageView);
		}

		// The answer arrives in onFavoriteStateChange, which sets the tag that toggleFavorite
		// needs before it will act.
		FavoriteManager.getInstance().queryFavoriteState(videoDetail);

		horizontalScroll = this.findViewById(R.id.horizontial_scroll);
		tabsGroup = findViewById(R.id.tabs_group);
		tabsGroup.setOnCheckedChangeListener(this);
		// This rebuilds the dates and sets todayIndex, which must happen before setCurrentItem
		// below uses it.
		this.populateDayTabs();

		viewPager = findViewById(R.id.view_pager);
		viewPager.addOnPageChangeListener(this);// 页面变化时的监听器
		// Dates are built a second time here; they match the tabs unless the day changes between
		// the two calls.
		SchedulePagerAdapter pagerAdapter = new SchedulePagerAdapter(this, videoDetail, buildScheduleDates());

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(todayIndex);

		// 初始化时，守护1次
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Posted 50 ms later so the scroll view has laid out its tabs before the scroll
				// rectangle is requested.
				scrollTabIntoView();
			}
		}, 50);

	}

	/**
	 * 描述：每天0点更新一次title 日期。
	 */
	private void scheduleMidnightRefresh() {
		// Fires at the next midnight by Clock time. For example, at 22:30:15 the calendar becomes
		// 00:00:00 tomorrow, a delay of about 1h29m45s. Milliseconds are not cleared, so it lands
		// up to a second after midnight. Each run reposts itself, and the chain ends only in
		// onDestroy.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(Clock.toDate());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		midnightHandler.postDelayed(new Runnable() {
			public void run() {
				advanceTodayTab();
				scheduleMidnightRefresh();
			}
		}, calendar.getTimeInMillis() - Clock.toLong());
	}

	/**
	 * Reads the Boolean tag set in onFavoriteStateChange, and does nothing until that callback has
	 * run. The button stays hidden until the next state callback.
	 */
	private void toggleFavorite() {
		if (favoriteButton.getTag() == null) {
			return;
		}
		favoriteButton.setVisibility(View.GONE);
		favoriteLoading.setVisibility(View.VISIBLE);
		// A true tag means the channel is currently a favorite, so it is cancelled. The result
		// returns through onFavoriteStateChange, which shows the button again.
		if ((Boolean) favoriteButton.getTag()) {
			FavoriteManager.getInstance().cancleFavorite(videoDetail);
		} else {
			FavoriteManager.getInstance().doFavorite(videoDetail);
		}
	}

	/**
	 * 描述：生成节目单时间段，以today为中心，之前N天，之后M天，共N+M+1.
	 */
	private List<Date> buildScheduleDates() {


		// 日期前后跨度时长（单位：天）
		int before_scheduleInterval = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);
		int after_scheduleInterval = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", 3);

		// Today sits after the before-days. With 3 and 3, there are 7 dates and today is index 3.
		todayIndex = before_scheduleInterval;

		List<Date> scheduleDates = new ArrayList<Date>();
		Calendar beginCalendar = Calendar.getInstance();
		beginCalendar.setTime(Clock.toDate());

		beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
		beginCalendar.set(Calendar.MINUTE, 0);
		beginCalendar.set(Calendar.SECOND, 0);
		// The first date is midnight of today minus the before-days; each loop pass then steps
		// forward one day.
		beginCalendar.add(Calendar.DAY_OF_YEAR, -before_scheduleInterval);

		for (int i = 0; i < before_scheduleInterval+after_scheduleInterval + 1; i++) {
			scheduleDates.add(beginCalendar.getTime());
			beginCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return scheduleDates;

	}

	/**
	 * 描述：日期tabs
	 */
	private void populateDayTabs() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each tab is one third of the screen wide, so three tabs fill the visible width.
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
		List<Date> dates = buildScheduleDates();
		// 动自清空tabsGroup集合
		tabsGroup.removeAllViews();

		for (int i = 0; i < dates.size(); i++) {
			Date datePoint = dates.get(i);

			String monthName = DateFormats.MMMM().format(datePoint);
			String monthDay = DateFormats.MM_dd().format(datePoint);

			if (i == todayIndex) {
				// The today tab comes from a different layout and is not a RadioButton, so the
				// group does not check it on tap. Its click listener checks todayIndex explicitly.
				final View todayView = inflater.inflate(R.layout.button_today, null);
				TextView todayText = ((TextView) todayView.findViewById(R.id.today));
				Locale defaultLocale = Locale.getDefault();
				if ("zh".equals(defaultLocale.getLanguage())) {
					todayText.setText(monthDay);
				} else {
					// Outside Chinese locales the label is the first three letters of the month
					// name plus monthDay from its third character on.
					todayText.setText(monthName.substring(0, 3) + monthDay.substring(2));
				}
				todayView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tabsGroup.check(todayIndex);
					}
				});

				// Ids equal positions; onCheckedChanged passes the id straight to setCurrentItem.
				todayView.setId(i);
				todayView.setLayoutParams(para);
				tabsGroup.addView(todayView);

			} else {
				RadioButton button = (RadioButton) inflater.inflate(R.layout.radio_button, null);

				Locale defaultLocale = Locale.getDefault();
				if ("zh".equals(defaultLocale.getLanguage())) {
					button.setText(monthDay);
				} else {
					button.setText(monthName.substring(0, 3) + monthDay.substring(2));
				}

				button.setId(i);
				button.setLayoutParams(para);
				tabsGroup.addView(button);
			}
		}

	}

	/**
	 * 描述：初始化定位到当日tab
	 */
	private void scrollTabIntoView() {
		// 日期前后跨度时长（单位：天）
		int before_scheduleInterval = ItvContext.getParmInt("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", 3);

		// Requests a rectangle three tabs wide that starts one tab before today. With 3
		// before-days, d is 2 and the rectangle spans 2w to 5w, centring today at index 3.
		int width = screenWidth / 3;
		int d = before_scheduleInterval - 1;
		Rect rect = new Rect(d * width, 0, (d + 3) * width, 90); // right multiple

		horizontalScroll.requestChildRectangleOnScreen(tabsGroup, rect, false);
	}

	private void requireLoginForFavorite() {
		// On login success the favorite is toggled. On failure an error dialog opens, its retry
		// restarts this login flow, and cancel does nothing.
		showLoginDialog(new LoginDialog.LoginCallback() {

			@Override
			public void success() {
				toggleFavorite();
			}

			@Override
			public void failure(Throwable throwable) {
				DialogHelper.showNetErrorDialog(ChannelDetailActivity.this, throwable.getMessage(),
						new DialogHelper.DialogCallback() {
							@Override
							public void retry(String value) {
								requireLoginForFavorite();
							}

							@Override
							public void cancel(String value) {
							}
						});
			}

		}, false);
	}

	/**
	 * 描述：当日时间跨天的时候,tab自动移动到后一天位置。
	 * 
	 */
	private void advanceTodayTab() {
		// Nothing to do when today is already the last tab.
		if (todayIndex + 1 >= tabsGroup.getChildCount()) {
			return;
		}
		// Swaps the today view with the button after it. The button takes the old today label and
		// id, and the today view takes the next date, so ids still match positions.
		View todayLayout = tabsGroup.getChildAt(todayIndex);
		TextView todayTxt = todayLayout.findViewById(R.id.today);
		String todayDate = todayTxt.getText().toString();

		RadioButton nextButton = (RadioButton) tabsGroup.getChildAt(todayIndex + 1);
		String nextDate = nextButton.getText().toString();
		nextButton.setText(todayDate);
		nextButton.setId(todayIndex);
		// After removal, the next button slides into todayIndex; the today view is then re-added
		// one place later. For example, with todayIndex 3, the button goes to 3 and the today view
		// to 4.
		tabsGroup.removeViewAt(todayIndex);
		tabsGroup.addView(todayLayout, todayIndex + 1);

		todayIndex = todayIndex + 1;
		todayTxt.setText(nextDate);
		todayLayout.setId(todayIndex);

		// Checking the new index drives onCheckedChanged, which moves the pager to the new day.
		tabsGroup.check(todayIndex);
	}

	@Override
	public void finish() {
		// Wrapped in try because finish() can run from init before viewPager is assigned, which
		// throws here.
		try {
			((SchedulePagerAdapter) viewPager.getAdapter()).destory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
		overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
	}

	// ------------------ oncheckedchangelistener ------------------
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is a tab position, because of the id rule in populateDayTabs.
		this.viewPager.setCurrentItem(checkedId);

	}

	// ------------------ listener ------------------
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.btn_play) {
			Intent playIntent = new Intent(ChannelDetailActivity.this, PlayerActivity.class);
			playIntent.putExtra("PARM_VEDIO", videoDetail);
			this.startActivity(playIntent);

		} else if (i == R.id.btn_favorite) {
			if (ItvContext.isLogin()) {
				toggleFavorite();
			} else {
				requireLoginForFavorite();
			}
		} else if (i == R.id.btn_back) {
			this.finish();
		}
	}

	// ------------------ over ------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// Skipped when init finished early for lack of a channel.
		if (videoDetail != null) {
			scheduleMidnightRefresh();
		}
		epgDomain = ItvContext.getEpgDomain();
		nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
	}

	@Override
	public void onDestroy() {
		// A null token removes every pending callback, which stops the midnight repost chain.
		midnightHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	// -------------------------- ViewPager Listener -------------------------
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab in step with a swipe; checking the same id again leads to setCurrentItem
		// on the page already shown.
		tabsGroup.check(position);
		int width = screenWidth / 3;

		// Shows the tab before the selected one through the tab two after it, keeping the selected
		// tab in the middle of three.
		Rect rect = new Rect((position - 1) * width, 0, (position + 2) * width, 90); // right multiple
		horizontalScroll.requestChildRectangleOnScreen(tabsGroup, rect, false);

		// 刷新todaybuttontext
		View todayLayout = tabsGroup.getChildAt(todayIndex);
		TextView todayText = todayLayout.findViewById(R.id.today);
		TextView textToday = todayLayout.findViewById(R.id.today_txt);
		// The today view is not a radio button, so its checked look is set here by hand.
		if(position==todayIndex){
			todayLayout.setBackground(ContextCompat
					.getDrawable(this, R.drawable.caterory_bg_checked));
			todayText.setTextColor(ContextCompat.getColor(this, R.color.sky_blue));
			textToday.setTextColor(ContextCompat.getColor(this, R.color.white));
		}else{
			todayLayout.setBackground(ContextCompat
					.getDrawable(this,
							R.drawable.caterory_bg_normal));
			todayText.setTextColor(ContextCompat.getColor(this, R.color.sky_blue_gray));
			textToday.setTextColor(ContextCompat.getColor(this, R.color.sky_blue_gray));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onFavoriteStateChange(boolean isFavorite) {
		favoriteLoading.setVisibility(View.GONE);
		favoriteButton.setVisibility(View.VISIBLE);
		// This tag is what toggleFavorite reads to choose between cancel and add.
		favoriteButton.setTag(isFavorite);
		if (isFavorite) {
			favoriteButton.setBackgroundResource(R.drawable.detail_favorite_btn);
		} else {
			favoriteButton.setBackgroundResource(R.drawable.detail_nofavorite_btn);
		}
	}

	@Override
	public void onResume() {
		//电子节目单切换，或者节点切换，退出当前页面
		if (!epgDomain.equals(ItvContext.getEpgDomain()) || !nodeId.equals(ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"))) {
			this.finish();
		}
		// Re-evaluated on each resume, so a parental setting changed elsewhere shows up on return.
		if (AppPreferences.getInstance(ChannelDetailActivity.this).isParentalChannel(videoDetail)) {
			parentalImage.setVisibility(View.VISIBLE);
		} else {
			parentalImage.setVisibility(View.GONE);
		}
		super.onResume();
	}
}
